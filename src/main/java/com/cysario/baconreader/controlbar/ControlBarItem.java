/*
 * Base for control bar items, holding the ViewGroup they attach to; onDestroy drops it.
 */
package com.cysario.baconreader.controlbar;

import android.view.ViewGroup;

public abstract class ControlBarItem {

	protected ViewGroup holder;

	public ControlBarItem(ViewGroup holder) {
		this.holder = holder;
	}

	public void onDestroy() {
		holder = null;
	}
}
