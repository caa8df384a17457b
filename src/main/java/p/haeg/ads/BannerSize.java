/*
 * Width and height of a banner, in one of two ways. They are given directly, with null read as 0.
 * Or they are looked up for an ad format from the updater, with the two values swapped when the
 * device is in landscape.
 */
package p.haeg.ads;

import android.content.res.Configuration;

import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class BannerSize {

	public final int width;
	public final int height;

	public BannerSize(AdFormat format) {
		// Without an application context, the size is 0 by 0.
		if (MibeFen.getContext() == null) {
			width = 0;
			height = 0;
			return;
		}
		var orientation = MibeFen.getContext().getResources().getConfiguration().orientation;
		// ORIENTATION_LANDSCAPE is 2, so portrait (1) and undefined (0) keep the updater's order.
		// Only landscape swaps width and height.
		if (orientation < Configuration.ORIENTATION_LANDSCAPE) {
			width = AdapterManager.getInstance().getUpdater().getWidthFor(format);
			height = AdapterManager.getInstance().getUpdater().getHeightFor(format);
		} else {
			width = AdapterManager.getInstance().getUpdater().getHeightFor(format);
			height = AdapterManager.getInstance().getUpdater().getWidthFor(format);
		}

	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public BannerSize(Integer width, Integer height) {
		this.width = width != null ? width : 0;
		this.height = height != null ? height : 0;
	}
}
