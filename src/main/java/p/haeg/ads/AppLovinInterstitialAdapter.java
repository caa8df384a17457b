/*
 * Adapts an AppLovin interstitial for the verification pipeline, taking most data from an
 * AdMarkupHolder passed in at construction. load asks the holder to load from a weak reference to
 * the given object. The getters read the creative id, HTML content and mediation id from the
 * holder, while ad unit id, response id and ad SDK come from AdInfo. pause releases the holder;
 * reset resets it and clears the AdInfo data.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AppLovinInterstitialAdapter extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final AdMarkupHolder appLovinAd;
    public final AdInfo adUnitConfig;
    public final AdTemplateType adRequest;

    public AppLovinInterstitialAdapter(Object content, AdInfo config, AdTemplateType callback, AdMarkupHolder ad) {
        setViewRef(new WeakReference<>(content));
        appLovinAd = ad;
        adUnitConfig = config;
        adRequest = callback;
    }

    @Override
    public void load(Object content) {
        // Wrapped weakly so the holder does not keep the content object alive.
        appLovinAd.loadAd(new WeakReference<>(content));
    }

    @Override
    public void pause() {
        appLovinAd.release();
    }

    @Override
    public String getCreativeId(Object ad) {
        // Taken straight from the holder; no AdInfo value overrides it.
        return appLovinAd.getAdId();
    }

    @Override
    public AdPayload getAdPayload() {
        return appLovinAd;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.APPLOVIN;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return adRequest;
    }

    @Override
    public String getContent() {
        return appLovinAd.getHtml();
    }

    @Override
    public String getAdUnitId() {
        return adUnitConfig.getUnitId();
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adUnitConfig.getResponseId();
    }

    @Override
    public String getMediationId() {
        // The mediation id is the holder's XML string.
        return appLovinAd.getXml();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnitConfig.getSdk();
    }

    @Override
    public void reset() {
        super.reset();
        // The holder is reset rather than released, so the adapter can be reused. Only pause()
        // releases it.
        appLovinAd.reset();
        adUnitConfig.clearData();
    }
}
