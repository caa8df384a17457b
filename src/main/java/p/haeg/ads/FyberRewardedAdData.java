/*
 * Adapts a Fyber rewarded VAST ad to ExtendedAdAdapter. The ad object is kept weakly in the base
 * view holder, and almost every value comes from the shared FyberFullscreenAd handler: impression
 * ID, mediation ID, creative ID and payload. Content prefers adData's ad object and falls back to
 * the handler's creative ID.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FyberRewardedAdData extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final AdInfo adData;
    public final FyberFullscreenAd vastAdHandler;


    public FyberRewardedAdData(Object o, AdInfo adData, FyberFullscreenAd vastAdHandler) {
        // Stores the ad object in the base class as a weak reference, before the fields below are
        // set.
        super.setViewRef(new WeakReference<Object>(o));
        this.adData = adData;
        this.vastAdHandler = vastAdHandler;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.FYBER;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_VAST;
    }

    @Override
    public void pause() {
        // Pause is passed to the handler as an ad close.
        vastAdHandler.onAdClosed();
    }

    @Override
    public AdPayload getAdPayload() {
        return vastAdHandler;
    }

    @Override
    public String getContent() {
        // The ad object is cast to String. Any other type throws ClassCastException.
        if (adData.getAdObject() != null) {
            return (String) adData.getAdObject();
        }
        return vastAdHandler.getCreativeId();
    }
    @Override
    public String getImpressionId() {
        return vastAdHandler.getAdId();
    }

    @Override
    public String getAdUnitId() {
        return adData.getUnitId();
    }


    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adData.getResponseId();
    }

    @Override
    public String getMediationId() {
        // The mediation ID reported here is the handler's video URL.
        return vastAdHandler.getVideoUrl();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return adData.getSdk();
    }

    @Override
    public void reset() {
        // The base holder is reset first, then the handler, then adData.
        super.reset();
        vastAdHandler.reset();
        adData.clearData();
    }

    @Override
    public String getCreativeId(Object object) {
        return vastAdHandler.getHtmlPayload();
    }

    @Override
    public void load(Object o) {
        vastAdHandler.loadSpot(new WeakReference<>(o));
    }
}
