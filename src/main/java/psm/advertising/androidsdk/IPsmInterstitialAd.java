/*
 * Declares the resize, orientation, custom-close and close calls an interstitial ad exposes.
 */
package psm.advertising.androidsdk;

/**
 * Controller to use mraid features.
 */
public interface IPsmInterstitialAd {

	public void setResizeProperties(int width, int height, int offsetX, int offsetY, String customClosePosition);

	public void setOrientationProperties(boolean allowOrientationChange, String forceOrientation);

	public void setCustomClose(boolean show);

	public void close();
}
