/*
 * Adapter for a native ad that hands all data extraction to a FacebookNativeMetadata built for the
 * NATIVE format from the AdInfo's SDK. The response's content type serves as the creative id and
 * its request id as the impression id, so both stay null until load has found a response. pause
 * fetches the configuration adapter again, and reset clears the parsed response and the shared
 * AdInfo.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookNativeWrapper implements ExtendedAdAdapter {
    public final AdInfo adInfo;
    public final FacebookNativeMetadata nativeAdapter;

    public FacebookNativeWrapper(AdInfo adInfo) {
        this.adInfo = adInfo;
        // The metadata object fetches its configuration adapter while it is being constructed, so
        // the adapter registry is read as soon as this wrapper is created.
        this.nativeAdapter = new FacebookNativeMetadata(adInfo.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public void load(Object adObject) {
        this.nativeAdapter.load(new WeakReference<>(adObject));
    }

    @Override
    public String getCreativeId(Object unused) {
        return this.nativeAdapter.getContentType();
    }

    @Override
    public AdPayload getAdPayload() {
        return nativeAdapter;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.NATIVE_BANNER_AD;
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        nativeAdapter.clear();
        adInfo.clearData();
    }

    @Override
    public void pause() {
        nativeAdapter.reinit();
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return nativeAdapter.getRequestId();
    }

    @Override
    public String getAdUnitId() {
        return adInfo.getUnitId();
    }

    @Override
    public Double getPrice() {
        return 0.0;
    }

    @Override
    public ViewGroup getViewGroup() {
        return null;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public String getMediationId() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.FACEBOOK;
    }

    @Override
    public void markStarted() {

    }
}
