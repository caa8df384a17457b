/*
 * Adapts a Fyber interstitial to ExtendedAdAdapter by delegating most getters to the
 * FyberFullscreenAd payload, while AdInfo supplies the SDK, unit id and response id. The ad object
 * is held weakly through the parent's view reference. load passes the given object to the payload,
 * and pause reports the ad as closed. reset clears the parent state, then the payload, then the
 * AdInfo.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FyberInterstitialAdData extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final FyberFullscreenAd request;
    public final AdInfo adInfo;

    public FyberInterstitialAdData(@NonNull Object markupIssue,
                                     @NonNull AdInfo marketInfo,
                                     @NonNull FyberFullscreenAd request) {
        setViewRef(new WeakReference<>(markupIssue));
        this.adInfo = marketInfo;
        this.request = request;
    }

    @Override
    public void load(@Nullable Object object) {
        // The object is wrapped weakly before it reaches the payload, so the payload does not keep
        // it alive.
        request.loadSpot(new WeakReference<>(object));
    }

    @Override
    public void pause() {
        request.onAdClosed();
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.INTERSTITIAL_VAST;
    }

    @Override
    public AdPayload getAdPayload() {
        return request;
    }

    @NonNull
    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Nullable
    @Override
    public Double getPrice() {
        return null;
    }

    @NonNull
    @Override
    public AdSdk getSdk() {
        return AdSdk.FYBER;
    }

    /**
     * Interface slots are filled from differently named payload values: content comes from
     * getCreativeId, mediation id from getVideoUrl and creative id from getHtmlPayload.
     */
    @Override
    public String getContent() {
        return request.getCreativeId();
    }

    @Override
    public String getImpressionId() {
        return request.getAdId();
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Nullable
    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public String getMediationId() {
        return request.getVideoUrl();
    }

    @Override
    public String getCreativeId(@Nullable Object objectWithMarkup) {
        return request.getHtmlPayload();
    }

    @Override
    public void reset() {
        super.reset();
        request.reset();
        adInfo.clearData();
    }

}
