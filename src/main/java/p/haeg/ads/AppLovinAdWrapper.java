package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * AppLovin adapter whose tag and ad id come from the payload holder, not from the view.
 */
public class AppLovinAdWrapper implements AdAdapter {

    public final WeakReference<Object> adRef;
    public final AdInfo adConfig;
    public final AdPayloadHolder adapterHelper;

    public AppLovinAdWrapper(Object ad, AdInfo adConfig, AdNetworkConfig6 adNetworkConfigs) {
        this.adRef = new WeakReference<>(ad);
        this.adConfig = adConfig;
        this.adapterHelper = new AdPayloadHolder(adNetworkConfigs, adConfig.getSdk());
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void setAd(Object banner) {
        adapterHelper.loadAd(new WeakReference<Object>(banner));
    }

    @Override
    public void clearAdState() {
        adapterHelper.release();
    }

    @Override
    public AdPayload getAdapterHelper() {
        return adapterHelper;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.APPLOVIN;
    }

    /**
     * Returns the holder's HTML as the tag, which WebAdController.checkTag uses as its cached tag.
     * getHtml returns null.
     */
    @Override
    public String getTag() {
        return adapterHelper.getHtml();
    }

    @Override
    public String getHtml() {
        return null;
    }

    @Override
    public String getAdUnitId() {
        return adConfig.getUnitId();
    }

    @Override
    public Object getAdObject() {
        return adRef.get();
    }

    @Override
    public String getPlacementTag() {
        return adConfig.getResponseId();
    }

    @Override
    public Double getSampleRate() {
        return null;
    }

    /**
     * Returns a view only when the ad object is a ViewGroup, and null otherwise.
     */
    @Override
    public ViewGroup getViewGroup() {
        final Object adObject = adRef.get();
        return adObject instanceof ViewGroup ? (ViewGroup) adObject : null;
    }

    @Override
    public AdLayoutParams getFormat() {
        return new AdLayoutParams(AdFormat.BANNER);
    }

    @Override
    public AdSdk getNetworkSdk() {
        return adConfig.getSdk();
    }

    @Override
    public void onAdBlocked() {

    }

    @Override
    public void destroy() {
        // Removes the hierarchy listener before the reference is cleared.
        if (this.adRef.get() != null && this.adRef.get() instanceof ViewGroup) {
            ((ViewGroup) this.adRef.get()).setOnHierarchyChangeListener(null);
        }
        this.adRef.clear();
        this.adapterHelper.clear();
        adConfig.clearData();
    }

    @Override
    public String getAdId(Object adViewWebWrapper) {
        return adapterHelper.getAdId();
    }
}
