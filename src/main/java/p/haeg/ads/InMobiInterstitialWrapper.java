/*
 * Adapter for one interstitial ad. It keeps the ad through a weak view reference and reads most of
 * its answers from an AdMetadata built for the INTERSTITIAL format. The creative id, response id,
 * view group and network come from AdInfo instead, while price and banner size are fixed.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class InMobiInterstitialWrapper extends ActivityAwareViewHolder {

    public final AdInfo adInfo;
    public final AdMetadata adWrapper;

    public InMobiInterstitialWrapper(Object ad, AdInfo adInfo, ConfigHolder metaSource) {
        setViewRef(new WeakReference<>(ad));
        this.adInfo = adInfo;
        // Every content, impression and placement answer below is read from this metadata.
        this.adWrapper = new AdMetadata(metaSource, adInfo.getSdk(), AdFormat.INTERSTITIAL);
    }

    @Override
    public void load(Object ad) {
        adWrapper.load(new WeakReference<>(ad));
    }

    @Override
    public void pause() {}

    @Override
    public String getCreativeId(Object ad) {
        // Uses the non-empty value of getConfigIfSameSdk, otherwise the metadata's creative id;
        // the lookup is called twice.
        return !TextUtils.isEmpty(this.adInfo.getConfigIfSameSdk(getAdSdk(), getSdk())) ? this.adInfo.getConfigIfSameSdk(getAdSdk(), getSdk()) : adWrapper.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return adWrapper;
    }

    @Override
    public AdSdk getSdk() {
        // Always INMOBI, while getAdSdk returns whatever AdInfo holds, so the two can differ.
        return AdSdk.INMOBI;
    }

    @Override
    public String getContent() {
        return adWrapper.getContent();
    }

    @Override
    public String getImpressionId() {
        return adWrapper.getImpressionId();
    }

    @Override
    public String getAdUnitId() {
        return adWrapper.getPlacementId();
    }

    @Override
    public Double getPrice() {
        // Price is not read from the ad and is always 0.0.
        return 0.0;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Null unless the ad held in AdInfo is itself a ViewGroup.
        return adInfo.getAd() instanceof ViewGroup ? (ViewGroup) adInfo.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void reset() {
        // The base reset runs first, then the metadata and the AdInfo data are cleared.
        super.reset();
        adWrapper.clear();
        adInfo.clearData();
    }

}
