/*
 * Holds default heights and widths for banner, interstitial and rewarded ads, read from the SDK
 * config object "ad_default_size". loadSizes must run before the getters, because until then the
 * size fields are null.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.adformat.AdFormat;

import org.json.JSONObject;

public class DefaultAdSizes {
    public JSONObject adSizesJson = new JSONObject();
    public BannerSize bannerSize;
    public BannerSize interstitialSize;
    public BannerSize rewardedSize;
    
    public void loadSizes() {
        try {
            adSizesJson = SdkManager.INSTANCE.getSdkConfigHolder().getJsonObject("ad_default_size");
            // BannerSize takes height first, then width.
            bannerSize = readSize("banner");
            interstitialSize = readSize("interstitial");
            rewardedSize = readSize("rewarded");
        } catch (NullPointerException e) {
            bannerSize = new BannerSize(0, 0);
            interstitialSize = new BannerSize(0, 0);
            rewardedSize = new BannerSize(0, 0);
        }
    }
    
    private BannerSize readSize(String key) {
        JSONObject size = adSizesJson.optJSONObject(key);
        if (size == null) {
            return new BannerSize(0, 0);
        }
        // Missing "height" or "width" keys read as 0 through optInt, so {"height":50} gives a
        // height of 50 and a width of 0.
        return new BannerSize(size.optInt("height"), size.optInt("width"));
    }
    
    public int getHeightFor(AdFormat format) {
        switch (format) {
            case BANNER:
                return bannerSize.getHeight();
            case INTERSTITIAL:
                return interstitialSize.getHeight();
            case REWARDED:
                return rewardedSize.getHeight();
        }
        // Any format other than these three reports 0.
        return 0;
    }
    
    public int getWidthFor(AdFormat format) {
        switch (format) {
            case BANNER:
                return bannerSize.getWidth();
            case INTERSTITIAL:
                return interstitialSize.getWidth();
            case REWARDED:
                return rewardedSize.getWidth();
        }
        return 0;
    }
}
