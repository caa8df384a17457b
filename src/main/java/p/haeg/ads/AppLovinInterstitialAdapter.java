package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * All ad data comes from the AdMarkupHolder. adUnitConfig only supplies the unit, placement and
 * mediation SDK.
 */
public class AppLovinInterstitialAdapter extends BaseRewardedWrapper implements RewardedAdWrapper {
    public final AdMarkupHolder appLovinAd;
    public final AdInfo adUnitConfig;
    public final AdRequest2 adRequest;

    public AppLovinInterstitialAdapter(Object content, AdInfo config, AdRequest2 callback, AdMarkupHolder ad) {
        setViewRef(new WeakReference<>(content));
        appLovinAd = ad;
        adUnitConfig = config;
        adRequest = callback;
    }

    @Override
    public void bindAd(Object content) {
        // The content is passed in a weak reference, so the holder does not keep it alive.
        appLovinAd.loadAd(new WeakReference<>(content));
    }

    @Override
    public void destroy() {
        appLovinAd.release();
    }

    @Override
    public String resolveAdId(Object ad) {
        return appLovinAd.getAdId();
    }

    @Override
    public AdHolder2 getAd() {
        return appLovinAd;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.APPLOVIN;
    }

    @Override
    public AdRequest2 getCallbacks() {
        return adRequest;
    }

    @Override
    public String getAdId() {
        // The ad id is the holder's HTML, and getCreativeId returns its XML.
        return appLovinAd.getHtml();
    }

    @Override
    public String getAdUnitId() {
        return adUnitConfig.getUnitId();
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getPlacementId() {
        return adUnitConfig.getResponseId();
    }

    @Override
    public String getCreativeId() {
        return appLovinAd.getXml();
    }

    @Override
    public AdLayoutParams createAdFormat() {
        return new AdLayoutParams(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getMediationSdk() {
        return adUnitConfig.getSdk();
    }

    @Override
    public void clearRefs() {
        super.clearRefs();
        // The holder is reset rather than released, so the adapter can be reused. Only destroy()
        // releases it.
        appLovinAd.reset();
        adUnitConfig.clearData();
    }
}
