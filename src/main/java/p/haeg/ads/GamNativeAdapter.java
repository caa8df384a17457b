package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Native ad data comes from the AdClickTracker. Payload, metadata, extra, price and view getters
 * always return null.
 */
public class GamNativeAdapter implements ExtendedAdAdapter {

    public final AdSdk sdk;
    public final AdInfo adInfo;
    public final AdClickTracker adapter;

    public GamNativeAdapter(AdSdk gam, AdInfo adInfo) {
        this.sdk = gam;
        this.adInfo = adInfo;
        // The tracker is built from adInfo's SDK with NATIVE format, not from the gam argument.
        this.adapter = new AdClickTracker(this.adInfo.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public void setReference(Object reference) {
        adapter.loadAdJson(new WeakReference<>(reference));
    }

    /**
     * Resolved from the argument on each call. Full reports pass null here.
     */
    @Override
    public String getSessionId(Object adObject) {
        return adapter.resolveClickUrl(adObject);
    }

    @Override
    public AdPayload getAdapter() {
        return adapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.GAM;
    }

    @Override
    public AdTemplateType getAdType() {
        // Evaluated on each call, so the type can change once the tracker detects video.
        return adapter.isVideoAd() ? AdTemplateType.NATIVE_CUSTOM_TEMPLATE_AD_WITH_VIDEO : AdTemplateType.NATIVE_CUSTOM_TEMPLATE_AD;
    }

    @Override
    public BannerSize getAdFormat() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public String getAdName() {
        return adInfo.getResponseId();
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public String getMetadata() {
        return null;
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public Object getAdObject() {
        return null;
    }

    @Override
    public AdSdk getSdkType() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        adapter.clear();
        adInfo.clearData();
    }

    @Override
    public ViewGroup getAdView() {
        return null;
    }

    @Override
    public void attachActivity(Activity activity) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public Double getPrice() {
        return null;
    }

    /**
     * release refreshes the tracker; only reset clears it.
     */
    @Override
    public void release() {
        adapter.refreshAdapter();
    }
}
