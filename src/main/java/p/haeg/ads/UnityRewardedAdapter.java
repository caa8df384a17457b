/*
 * Tracks a Unity rewarded ad through a Unity Ads listener registered globally. releaseResources
 * registers unityListener and release removes it, and events for other placements are ignored. A
 * ready event replaces the current verifier with a new UnityRewardedVerifier attached to the ad, a
 * start event detaches it and a finish event calls onStop on it.
 */
package p.haeg.ads;

import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.unity.rewarded.UnityRewardedAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityRewardedAdapter extends AbstractAdWrapper<UnityRewardedAd> {

    /**
     * Kept in one field for the adapter's life, so removeListener in release gets the same object
     * that was added.
     */
    public final UnityAdsListener unityListener = new UnityAdsListener();

    public UnityRewardedAdapter(AdVerificationReporter parent, AHListener listener, UnityRewardedAd ad) {
        super(parent, listener, ad, AdFormat.REWARDED);

        destroy();
    }

    public class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(final String s) {
            // Placement ids are compared ignoring case, and adRef.get() must still return the ad
            // here.
            if (!s.equalsIgnoreCase(adRef.get().getPlacementId())) {
                return;
            }
            // Any earlier verifier is released before the new one is built, so a second ready
            // event for the same placement replaces the first.
            releaseAdapter();
            currentAdapter = new UnityRewardedVerifier(
                    parent,
                    listener,
                    null,
                    createAdObject(
                            adRef.get(),
                            null,
                            null
                    ),
                    adRef.get()
            );
            currentAdapter.attach(adRef.get());
        }

        @Override
        public void onUnityAdsStart(final String s) {
            if (!s.equalsIgnoreCase(adRef.get().getPlacementId())) {
                return;
            }
            // currentAdapter stays null until the first matching ready event.
            if (currentAdapter != null) {
                currentAdapter.detach(adRef.get());
            }
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            if (!s.equalsIgnoreCase(adRef.get().getPlacementId())) {
                return;
            }
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
        }

        /**
         * Errors are not acted on.
         */
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    }

    @Override
    public void releaseResources() {
        UnityAds.addListener(unityListener);
    }

    /**
     * tag is unused. zoneID goes into the AdInfo's config and is null when called from the ready
     * handler.
     */
    public AdInfo createAdObject(UnityRewardedAd ad, String zoneID, Object tag) {
        AdInfo adInfo = new AdInfo(AdSdk.UNITY, ad, ad.getPlacementId());
        adInfo.setConfig(zoneID);
        return adInfo;
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public void release() {
        // Unregisters before the base release, so Unity stops calling unityListener.
        UnityAds.removeListener(unityListener);
        super.release();
    }

    @Nullable
    @Override
    public Object getAdObject() {
        return null;
    }

}
