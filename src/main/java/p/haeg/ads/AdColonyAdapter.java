/*
 * Presents an AdColony interstitial through the view-holder interface: most getters return fixed
 * values or null, and the creative id, response id and ad SDK come from the held AdInfo.
 */
package p.haeg.ads;

import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class AdColonyAdapter extends ActivityAwareViewHolder {

    public final AdInfo adSdkContainer;

    public AdColonyAdapter(Object container, AdInfo adSdkContainer) {
        setViewRef(new WeakReference<>(container));
        this.adSdkContainer = adSdkContainer;
    }

    @Override
    public void reset() {
        super.reset();
        // After the parent reset, the AdInfo's data is cleared too, so later getters read it
        // empty.
        adSdkContainer.clearData();
    }

    @Override
    public void load(Object container) {

    }

    @Override
    public String getCreativeId(Object callerRef) {
        // getConfigIfSameSdk is called with both SDK values; a null or empty result becomes null,
        // so requireNonNull throws NullPointerException instead of returning an empty id.
        String demandSource = !TextUtils.isEmpty(adSdkContainer.getConfigIfSameSdk(getAdSdk(), getSdk())) ? adSdkContainer.getConfigIfSameSdk(getAdSdk(), getSdk()) : null;
        Objects.requireNonNull(demandSource);
        return demandSource;
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.ADCOLONY;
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
    public Double getPrice() {
        // The price is a fixed 0.0, not null.
        return 0.0;
    }

    @Override
    public String getResponseId() {
        return adSdkContainer.getResponseId();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adSdkContainer.getSdk();
    }

    @Override
    public void pause() {

    }
}
