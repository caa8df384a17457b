/*
 * Adapter that exposes a banner ad to the reporting engine, keeping the ad weakly and relying on a
 * shared AdInfo for the SDK, response id and view. The creative id comes first from the config
 * stored in AdInfo, which load copies only when the AdInfo's SDK matches the fixed SDK from
 * getSdk. Otherwise it comes from the resolver, whose answer is cached. reset clears both the ad
 * reference and the shared AdInfo.
 */
package p.haeg.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class ChartboostBannerAd implements AdAdapter {
    public final WeakReference<Object> adRef;
    public final AdInfo info;
    public final BidConfig idResolver;
    public String cachedAdId;


    public ChartboostBannerAd(Object adObject, AdInfo info, BidConfig resolver) {
        adRef = new WeakReference<>(adObject);
        this.info = info;
        this.idResolver = resolver;
    }

    @Override
    public void load(Object ad) {
        // getConfigIfSameSdk returns null when the two SDKs differ, leaving the cache empty so
        // getCreativeId falls back to the resolver.
        cachedAdId = info.getConfigIfSameSdk(getAdSdk(), getSdk());
    }

    @Override
    public String getCreativeId(Object ad) {
        // Null and empty strings both count as unset, so an empty cached id triggers a new
        // resolver call.
        if (!TextUtils.isEmpty(cachedAdId)) {
            return cachedAdId;
        }

        cachedAdId = idResolver.resolveCreativeUrl(ad, getAdSdk(), AdFormat.BANNER);
        return cachedAdId;
    }

    @Override
    public AdPayload getAdPayload() {
        return null;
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
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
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
        return info.getResponseId();
    }

    @Override
    public ViewGroup getViewGroup() {
        // Yields null when the ad held by AdInfo is not a ViewGroup or has already been cleared.
        return info.getAd() instanceof ViewGroup ? (ViewGroup) info.getAd() : null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void setActivity(Activity activity) {

    }

    @Override
    public void markStarted() {

    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.BANNER);
    }

    @Override
    public AdSdk getAdSdk() {
        return info.getSdk();
    }

    @Override
    public void reset() {
        adRef.clear();
        info.clearData();
    }
}
