/*
 * LinearLayout that sets its own height to a portrait screen height, whatever the current
 * orientation. It does this by rewriting params.height every time getLayoutParams is called. The
 * height is computed once and cached in portraitHeight, and invalidate clears the cache.
 * setFullscreen only affects the next computation.
 */
package com.cysario.baconreader.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cysario.baconreader.ToolbarActivity;
import com.cysario.baconreader.utils.Utils;

import android.content.res.Configuration;

public class PortraitPageLayout extends LinearLayout {
	private boolean fullscreen;
	private int portraitHeight = 0;
	
	public PortraitPageLayout(Context context) {
		super(context);
	}

	public PortraitPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PortraitPageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PortraitPageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		ViewGroup.LayoutParams params = super.getLayoutParams();
		
		// 0 means not yet computed; invalidate resets it to 0.
		if (portraitHeight == 0) {
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Point small = new Point(), large = new Point();
				display.getCurrentSizeRange(small, large);
				
				portraitHeight = landscape ? small.y : large.y;
			}
			else {
				int width = display.getWidth();
				int height = display.getHeight();
				portraitHeight = landscape ? Math.min(width, height) : Math.max(width, height);
				
				// Only this older-API branch subtracts 25dp; getCurrentSizeRange already excludes
				// system decorations.
				portraitHeight -= Utils.dpToPx(25);
			}

			// Fullscreen adds 54dp, which the final step takes away again, for a net change of
			// zero. Without fullscreen in a ToolbarActivity the total is reduced by 48dp + 54dp =
			// 102dp. Elsewhere it is reduced by 54dp.
			if (fullscreen) {
				int padding = Utils.dpToPx(54);
				portraitHeight += padding;
			}
			else {
				int padding = Utils.dpToPx(48);

				if (getContext() instanceof ToolbarActivity)
					portraitHeight -= padding;
			}

			int padding = Utils.dpToPx(54);
			portraitHeight -= padding; 
		}

		params.height = portraitHeight;
		return params;
	}
	
	@Override
	public void invalidate() {
		// Forces the next getLayoutParams call to recompute from the current orientation and
		// fullscreen flag.
		portraitHeight = 0;
		super.invalidate();
	}
}
