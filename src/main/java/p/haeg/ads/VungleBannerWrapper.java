/*
 * Supplies data for one banner by delegating to an ad-info provider. The provider is built from
 * the banner config, the ad unit's SDK and a placement id read from the ad unit. The banner is
 * held weakly in adRef and handed to the provider for content, impression id, unit id and price.
 * load resets the provider before loading the given ad. reset clears adRef, the provider and the
 * ad unit, after which getView returns null.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class VungleBannerWrapper implements AdAdapter {

    public final VungleAdWrapper infoProvider;
    public final AdInfo adUnit;
    public final WeakReference<Object> adRef;

    public VungleBannerWrapper(Object ad, AdInfo adUnit,
                        VungleBannerConfig bannerConfig) {
        this.adRef = new WeakReference<>(ad);
        this.adUnit = adUnit;
        // resolvePlacementId reads adUnit, so adUnit must be assigned before the provider is
        // built.
        this.infoProvider = new VungleAdWrapper(bannerConfig, adUnit.getSdk(), resolvePlacementId());
    }

    @Override
    public void load(Object ad) {
        infoProvider.reset();
        infoProvider.loadAdvertisement(new WeakReference<Object>(ad));
    }

    @Override
    public String getContent() {
        return infoProvider.getAdUrl(adRef);
    }

    @Override
    public String getCreativeId(Object adObject) {
        // A creative id stored in the ad unit for this SDK pair wins, and the provider is asked
        // only when that id is empty.
        if (!TextUtils.isEmpty(adUnit.getConfigIfSameSdk(getAdSdk(), getSdk()))) {
            return adUnit.getConfigIfSameSdk(getAdSdk(), getSdk());
        }
        return infoProvider.getCreativeId(adRef.get());
    }

    @Override
    public AdPayload getAdPayload() {
        return infoProvider;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.VUNGLE;
    }

    @Override
    public String getImpressionId() {
        return infoProvider.getAdId(adRef);
    }

    @Override
    public String getAdUnitId() {
        return infoProvider.getAdMarketId(adRef);
    }

    @Override
    public Double getPrice() {
        // The price is whatever the provider's getTtDownload returns for the weakly held banner.
        return infoProvider.getTtDownload(adRef);
    }

    @Override
    public Object getView() {
        return adRef.get();
    }

    @Override
    public String getResponseId() {
        return adUnit.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // The view group comes from the ad unit's object, not from adRef, and is null when that
        // object is not a ViewGroup.
        return adUnit.getAd() instanceof ViewGroup ? (ViewGroup) adUnit.getAd() : null;
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnit.getSdk();
    }

    public final String resolvePlacementId() {
        // The key for the extra is resolved from the ad unit's bundle for "placementID" first, and
        // the placement id is then read under that key.
        String stringKey = AppLovinAdHelper.Companion.extractPlacementKey(adUnit.getBundle(), "placementID");
        return adUnit.getStringExtra(stringKey);
    }

    @Override
    public void setActivity(Activity activity) {
    }

    @Override
    public void markStarted() {
    }

    @Override
    public void pause() {
        infoProvider.release();
    }

    @Override
    public void reset() {
        adRef.clear();
        infoProvider.reset();
        adUnit.clearData();
    }
}
