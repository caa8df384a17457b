/*
 * Answers native InMobi queries from two objects. An AdMetadata built with the InMobi native
 * config gives the creative id, content, impression id and payload, from the ad that load passes
 * to it. The AdInfo given to the constructor gives unit id, response id and SDK. reset clears both
 * objects.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Native InMobi adapter whose values come from a AdMetadata built with the InMobi native config.
 * Several members return null or do nothing for this format.
 */
public class NativeInMobiAdapter implements ExtendedAdAdapter {

    public final AdMetadata nativeTracker;
    public final AdInfo adWrapper;

    public NativeInMobiAdapter(Object ad, AdInfo adWrapper) {
        this.adWrapper = adWrapper;
        // The native config is read once, here; no member of this class fetches it again.
        this.nativeTracker = new AdMetadata((InMobiNativeConfig) AdapterManager.getInstance().getAdapter(AdSdk.INMOBI, AdFormat.NATIVE), adWrapper.getSdk(), AdFormat.NATIVE);
    }

    @Override
    public void load(Object adObject) {
        this.nativeTracker.load(new WeakReference<>(adObject));
    }

    @Override
    public String getCreativeId(Object adObject) {
        // The adObject argument is ignored; the id comes from the metadata filled by load.
        return this.nativeTracker.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return this.nativeTracker;
    }

    @Override
    public AdSdk getSdk() {
        // getSdk is fixed to INMOBI, whereas getAdSdk reports whatever SDK the AdInfo holds.
        return AdSdk.INMOBI;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.NATIVE_AD;
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public String getContent() {
        return this.nativeTracker.getContent();
    }

    @Override
    public String getImpressionId() {
        return this.nativeTracker.getImpressionId();
    }

    @Override
    public String getAdUnitId() {
        return this.adWrapper.getUnitId();
    }

    @Override
    public String getResponseId() {
        return this.adWrapper.getResponseId();
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public AdSdk getAdSdk() {
        return adWrapper.getSdk();
    }

    @Override
    public ViewGroup getViewGroup() {
        return null;
    }

    @Override
    public String getMediationId() {
        return null;
    }

    @Override
    public BannerSize getBannerSize() {
        return null;
    }

    @Override
    public void markStarted() {

    }

    @Override
    public void reset() {
        this.nativeTracker.clear();
        // The AdInfo came from the caller, so clearing it also affects any other holder of the
        // same object.
        this.adWrapper.clearData();
    }

    @Override
    public void pause() {
        // pause does not pause anything; it tells the metadata object that the ad was shown.
        this.nativeTracker.onAdShown();
    }
}
