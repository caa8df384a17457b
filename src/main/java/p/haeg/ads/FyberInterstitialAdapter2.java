package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Interstitial adapter whose markup, ids and renderer all come from the FyberAdRequest; only unit
 * id, network name and SDK come from adInfo.
 */
public class FyberInterstitialAdapter2 extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final FyberAdRequest request;
    public final AdInfo adInfo;

    public FyberInterstitialAdapter2(@NonNull Object markupIssue,
                                     @NonNull AdInfo marketInfo,
                                     @NonNull FyberAdRequest request) {
        setViewRef(new WeakReference<>(markupIssue));
        this.adInfo = marketInfo;
        this.request = request;
    }

    @Override
    public void loadMetadata(@Nullable Object object) {
        // The object is wrapped weakly, so handing it to the request does not keep it alive
        // through this reference.
        request.loadSpot(new WeakReference<>(object));
    }

    @Override
    public void reinitialize() {
        request.onAdClosed();
    }

    @Override
    public AdTemplateType getAdType() {
        return AdTemplateType.INTERSTITIAL_VAST;
    }

    @Override
    public AdHolder2 getRenderer() {
        return request;
    }

    @NonNull
    @Override
    public BannerSize getAdFormat() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getSdk() {
        return adInfo.getSdk();
    }

    @Nullable
    @Override
    public Double getPrice() {
        // Price is null here, unlike adapters that report 0.0.
        return null;
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.FYBER;
    }

    @Override
    public String getMarkup() {
        return request.getCreativeId();
    }

    @Override
    public String getRequestId() {
        return request.getAdId();
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Nullable
    @Override
    public String getNetworkName() {
        return adInfo.getResponseId();
    }

    @Override
    public String getCreativeId() {
        return request.getVideoUrl();
    }

    @Override
    public String getCreativeType(@Nullable Object objectWithMarkup) {
        return request.getHtmlPayload();
    }

    @Override
    public void destroy() {
        // Parent state is cleared first, then the request, then the ad info; the request and
        // adInfo stay referenced but emptied.
        super.destroy();
        request.reset();
        adInfo.clearData();
    }

}
