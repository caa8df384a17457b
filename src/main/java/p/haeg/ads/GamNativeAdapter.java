/*
 * Adapts a GAM native custom-template ad for the tracking layer. Payload loading, creative id
 * lookup and video detection go through an AdClickTracker built for the AdInfo's SDK and the
 * native format. Unit and response ids come from AdInfo. The view, content, mediation, impression
 * and price methods return null or do nothing.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class GamNativeAdapter implements ExtendedAdAdapter {

    public final AdSdk sdk;
    public final AdInfo adInfo;
    public final AdClickTracker adapter;

    public GamNativeAdapter(AdSdk gam, AdInfo adInfo) {
        this.sdk = gam;
        this.adInfo = adInfo;
        // The tracker takes its SDK from adInfo.getSdk(), not from the gam argument.
        this.adapter = new AdClickTracker(this.adInfo.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public void load(Object reference) {
        adapter.loadAdJson(new WeakReference<>(reference));
    }

    @Override
    public String getCreativeId(Object adObject) {
        // The creative id is resolved by the tracker from the ad object passed in.
        return adapter.resolveClickUrl(adObject);
    }

    @Override
    public AdPayload getAdPayload() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.GAM;
    }

    @Override
    public AdTemplateType getTemplateType() {
        // The template type is decided on each call, so it reflects the tracker's state after
        // load.
        return adapter.isVideoAd() ? AdTemplateType.NATIVE_CUSTOM_TEMPLATE_AD_WITH_VIDEO : AdTemplateType.NATIVE_CUSTOM_TEMPLATE_AD;
    }

    @Override
    public BannerSize getBannerSize() {
        return null;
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
    public String getContent() {
        return null;
    }

    @Override
    public String getMediationId() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        // Clears the tracker first, then the AdInfo data.
        adapter.clear();
        adInfo.clearData();
    }

    @Override
    public ViewGroup getViewGroup() {
        return null;
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void markStarted() {

    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public void pause() {
        // Pausing only refreshes the tracker.
        adapter.refreshAdapter();
    }
}
