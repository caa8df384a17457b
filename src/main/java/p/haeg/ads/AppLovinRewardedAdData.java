/*
 * Adapts an AppLovin rewarded ad for the tracking layer. The ad object is held weakly through
 * setViewRef. Payload, HTML content, ad id and XML come from an AdMarkupHolder, while unit id,
 * response id and mediator SDK come from AdInfo. The SDK is fixed to APPLOVIN and the banner size
 * to the rewarded format.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AppLovinRewardedAdData extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final AdInfo adInfo;
    public final AdTemplateType adType;
    public final AdMarkupHolder adapter;

    public AppLovinRewardedAdData(Object t, AdInfo adInfo, AdTemplateType adInterstitial, AdMarkupHolder adapter) {
        // A weak reference lets the ad object be garbage-collected while this holder is still
        // alive.
        setViewRef(new WeakReference<>((t)));
        this.adInfo = adInfo;
        this.adType = adInterstitial;
        this.adapter = adapter;
    }

    @Override
    public void load(Object reference) {
        this.adapter.loadAd(new WeakReference<>(reference));
    }

    @Override
    public void pause() {
        adapter.release();
    }

    @Override
    public AdPayload getAdPayload() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.APPLOVIN;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return adType;
    }

    @Override
    public String getContent() {
        return adapter.getHtml();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public String getCreativeId(Object o) {
        return adapter.getAdId();
    }

    /**
     * Returns the holder's XML markup rather than an id.
     */
    @Override
    public String getMediationId() {
        return adapter.getXml();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    /**
     * Clears the base view state first, then the markup holder, then the AdInfo data.
     */
    @Override
    public void reset() {
        super.reset();
        adapter.reset();
        adInfo.clearData();
    }
}
