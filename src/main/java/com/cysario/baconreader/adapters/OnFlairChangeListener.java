/*
 * Callback for a flair choice becoming the current one or being cleared.
 */
package com.cysario.baconreader.adapters;

import com.cysario.baconreader.reddit.FlairSelector;

public interface OnFlairChangeListener {
	void onChangeCurrent(FlairSelector.Choice flair);
	void onClear();
}
