/*
 * Adapts a Unity ad to the AdAdapter interface, holding the ad weakly and delegating value
 * extraction to an AdValueResolver built from a UnityBannerConfig and the AdInfo's SDK. load
 * resolves values from the held ad, and the content and fallback creative id are read from that
 * resolver. The unit id, response id and SDK come from AdInfo. The impression id is always null,
 * the price is always 0.0, and the banner size is a fixed BANNER one.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class UnityAdWrapper implements AdAdapter {
    public final WeakReference<Object> adRef;
    public final AdInfo adData;
    public final AdValueResolver adEventSender;

    public UnityAdWrapper(Object adObject, AdInfo adData, UnityBannerConfig config) {
        this.adRef = new WeakReference<>(adObject);
        this.adData = adData;
        this.adEventSender = new AdValueResolver(config, adData.getSdk());
    }

    @Override
    public void load(Object ad) {
        adEventSender.resolveValues(adRef);
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public void pause() {
        adEventSender.reloadConfig();
    }

    @Override
    public void markStarted() {

    }

    @Override
    public String getCreativeId(Object ad) {
        // A non-empty AdInfo value is returned directly. Otherwise the resolver runs again on the
        // ad passed in rather than on adRef, and its parsed value is returned, so the result
        // reflects that ad.
        if (!TextUtils.isEmpty(adData.getConfigIfSameSdk(getAdSdk(), getSdk()))) {
            return adData.getConfigIfSameSdk(getAdSdk(), getSdk());
        } else {
            adEventSender.resolveValues(new WeakReference<>(ad));
            return adEventSender.getParsedValue();
        }
    }

    @Override
    public AdPayload getAdPayload() {
        return adEventSender;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.UNITY;
    }

    @Override
    public String getContent() {
        // Reads through the weak reference, so after reset or garbage collection the resolver
        // receives null.
        return adEventSender.loadCachedValue(adRef.get());
    }

    @Override
    public String getAdUnitId() {
        return adData.getUnitId();
    }

    @Override
    public Double getPrice() {
        return 0.0;
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getResponseId() {
        return adData.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Uses the ad stored in AdInfo, not adRef, and returns null when that ad is not a
        // ViewGroup.
        return (adData.getAd() instanceof ViewGroup) ? (ViewGroup) adData.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adData.getSdk();
    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void reset() {
        // Unlike AdColonyAdWrapper, reset also resets the resolver, between clearing the reference
        // and clearing AdInfo.
        adRef.clear();
        adEventSender.reset();
        adData.clearData();
    }
}
