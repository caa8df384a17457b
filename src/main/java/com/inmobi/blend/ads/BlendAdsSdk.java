/*
 * Starts the ad SDKs for the app, but only when ads are enabled. The injected constructor stores
 * itself in a static field so getInstance can reach it. init then records the banner dimensions
 * and starts Google ads, the Amazon cache, bellalin, Vungle and GeoEdge in that order.
 */
package com.inmobi.blend.ads;

import android.content.Context;

import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.geoedge.GeoEdgeManager;
import com.inmobi.blend.ads.bellalin.BellalinManager;
import com.inmobi.blend.ads.sdk.GoogleAdsSdk;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.vungle.VungleManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BlendAdsSdk {
    private static BlendAdsSdk mInstance;
    private static final String TAG = "BlendAdsSdk";
    public int bannerWidth = 0;
    public int bannerHeight = 0;
    private final GoogleAdsSdk mGoogleAdsSdk;
    private final A9CacheManager mA9CacheManager;
    private final BellalinManager bellalinManager;
    private final VungleManager vungleManager;
    private final GeoEdgeManager geoEdgeManager;
    /**
     * Read once at construction, so init follows the enable state of that moment and later changes
     * in BlendAdUtils are not seen.
     */
    private final boolean mIsAdsEnabled;

    @Inject
    public BlendAdsSdk(
            GoogleAdsSdk googleAdsSdk,
            BlendAdUtils adUtils,
            A9CacheManager a9CacheManager,
            BellalinManager bellalinManager,
            VungleManager vungleManager, GeoEdgeManager geoEdgeManager
    ) {
        // Each construction overwrites the static reference, and getInstance returns null until a
        // constructor has run.
        mInstance = this;
        mGoogleAdsSdk = googleAdsSdk;
        mIsAdsEnabled = adUtils.isAdsEnable();
        mA9CacheManager = a9CacheManager;
        this.bellalinManager = bellalinManager;
        this.vungleManager = vungleManager;
        this.geoEdgeManager = geoEdgeManager;
    }

    public static BlendAdsSdk getInstance() {
        return mInstance;
    }

    public void init(Context context, int bannerWidth, int bannerHeight) {
        // With ads disabled, init returns before touching any SDK, and bannerWidth and
        // bannerHeight stay at 0.
        if (!mIsAdsEnabled) {
            return;
        }
        this.bannerWidth = bannerWidth;
        this.bannerHeight = bannerHeight;
        mGoogleAdsSdk.initializeAsync(null);
        mA9CacheManager.initAmazonAds(context, "YOUR_AMAZON_APP_KEY");
        bellalinManager.initBellalin();
        vungleManager.initVungle();
        geoEdgeManager.init("YOUR_GEOEDGE_API_KEY");
        logSdkVersions();
    }

    public static void logSdkVersions() {

    }
}
