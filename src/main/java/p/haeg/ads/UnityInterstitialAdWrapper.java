/*
 * Tracks a Unity interstitial ad through UnityAds listener callbacks and drives a
 * UnityInterstitialAdapter for it. A single UnityAdsListener is registered in releaseResources and
 * removed in release. It ignores events for other placements by comparing the zone with the ad's
 * surfacing id. A ready event creates and attaches a fresh adapter, a start event detaches it, and
 * a finish event stops it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.unity.interstitial.UnityInterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityInterstitialAdWrapper extends AbstractAdWrapper<UnityInterstitialAd> {
    
    public final UnityAdsListener adsListener = new UnityAdsListener();
    
    public UnityInterstitialAdWrapper(AdVerificationReporter parent, AHListener listener, UnityInterstitialAd ad) {
        super(parent, listener, ad, AdFormat.INTERSTITIAL);
        destroy();
    }
    
    public AdInfo createAdWrapper(UnityInterstitialAd ad, String adType, Object extra) {
        // The surfacing id becomes the AdInfo's id, and adType, which the callers here pass as
        // null, is stored as its config.
        AdInfo adInfo = new AdInfo(AdSdk.UNITY,ad, ad.getSurfacingId());
        adInfo.setConfig(adType);
        return adInfo;
    }
    
    @Override
    public void releaseResources() {
        // The listener is registered here and removed again in release.
        UnityAds.addListener(adsListener);
    }
    
    @Override
    public void resumeAdState() {
        // No-op
    }
    
    @Override
    public void release() {
        UnityAds.removeListener(adsListener);
        super.release();
    }
    
    @Override
    public Object getAdObject() {
        return null;
    }
    
    public class UnityAdsListener implements IUnityAdsListener {
        
        @Override
        public void onUnityAdsReady(String zone) {
            // The comparison ignores case, so a zone that differs from the surfacing id only in
            // letter case still matches.
            if (!zone.equalsIgnoreCase(adRef.get().getSurfacingId())) {
                return;
            }
            // Any previous adapter is released before a new one replaces it.
            releaseAdapter();
            currentAdapter = new UnityInterstitialAdapter(parent, listener, null, createAdWrapper(adRef.get(), null, null), adRef.get());
            currentAdapter.attach(adRef.get());
        }
        
        @Override
        public void onUnityAdsStart(String zone) {
            if (!zone.equalsIgnoreCase(adRef.get().getSurfacingId())) {
                return;
            }
            // If start arrives without an earlier ready event, an adapter is built and attached
            // here so that detach still has one to act on.
            if (currentAdapter == null) {
                currentAdapter = new UnityInterstitialAdapter(parent, listener, null, createAdWrapper(adRef.get(), null, null), adRef.get());
                currentAdapter.attach(adRef.get());
                currentAdapter.detach(adRef.get());
            } else {
                currentAdapter.detach(adRef.get());
            }
        }
        
        @Override
        public void onUnityAdsFinish(String zone, UnityAds.FinishState finishState) {
            if (!zone.equalsIgnoreCase(adRef.get().getSurfacingId())) {
                return;
            }
            // A finish event with no adapter present is ignored.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
        }
        
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        
        }
    }
}
