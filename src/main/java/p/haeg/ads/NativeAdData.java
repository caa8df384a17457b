/*
 * Adapter for native ads that keeps no view, unit id or price: those getters return null, and the
 * AdClickTracker built from the ad info's SDK does all the loading and lookup work. load() hands
 * the tracker a weak reference to the native ad, and getCreativeId() asks it to resolve a click
 * URL. getTemplateType() picks the video or plain native template depending on whether the tracker
 * found a video ad. reset() clears both the tracker and the ad info data.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class NativeAdData implements ExtendedAdAdapter {

    /**
     * Supplied separately from adInfo: getSdk() returns this value, while getAdSdk() and the
     * tracker use the ad info's SDK.
     */
    public final AdSdk sdk;
    public final AdInfo adInfo;
    public final AdClickTracker tracker;

    public NativeAdData(AdSdk sdk, AdInfo adInfo) {
        this.sdk = sdk;
        this.adInfo = adInfo;
        this.tracker = new AdClickTracker(adInfo.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public AdPayload getAdPayload() {
        return tracker;
    }

    @Override
    public void reset() {
        tracker.clear();
        adInfo.clearData();
    }

    @Override
    public AdSdk getSdk() {
        return sdk;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void pause() {
        tracker.refreshAdapter();
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return null;
    }

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public ViewGroup getViewGroup() {
        return null;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return tracker.isVideoAd() ? AdTemplateType.UNIFIED_NATIVE_AD_WITH_VIDEO : AdTemplateType.UNIFIED_NATIVE_AD;
    }

    @Override
    public void load(Object o) {
        tracker.loadAdJson(new WeakReference<>(o));
    }

    @Override
    public String getCreativeId(Object o) {
        return tracker.resolveClickUrl(o);
    }

    @Override
    public String getMediationId() {
        return null;
    }

    @Override
    public void markStarted() {

    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return null;
    }
}
