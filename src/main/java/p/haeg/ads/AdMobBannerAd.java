/*
 * Wraps an AdMob AdView so that its listener events pass through internalListener before they
 * reach the app's own listener. releaseResources captures the listener already set on the view,
 * resumeAdState installs internalListener, and release puts the captured listener back. The
 * captured listener is only forwarded to if releaseResources runs before resumeAdState replaces
 * it. When an ad loads, attach builds the ad data on the main thread, creates a banner adapter and
 * only then forwards onAdLoaded. When the ad closes, the adapter is stopped and released before
 * the app sees onAdClosed.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdMobBannerAd extends AbstractAdWrapper<AdView> {


    /**
     * Holds the app's listener, read from the view by releaseResources. Every forwarding callback
     * skips it while it is null, and release clears it after putting it back on the view.
     */
    public AdListener savedListener = null;

    public final AdListener internalListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (savedListener != null) {
                savedListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Posted to the main thread. The adapter is stopped and then released before the app
            // is told, so the app's handler runs with no adapter still attached.
            AppUtils.runOnMainOrPost(() -> {
                if (currentAdapter != null) {
                    currentAdapter.onStop();
                }
                releaseAdapter();
                if (savedListener != null) {
                    savedListener.onAdClosed();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            if (savedListener != null) {
                savedListener.onAdFailedToLoad(adError);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (savedListener != null) {
                savedListener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Nothing is forwarded here. attach sends onAdLoaded to the app once the adapter has
            // been built.
            attach(null);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (savedListener != null) {
                savedListener.onAdOpened();
            }
        }
    };

    public AdMobBannerAd(AdVerificationReporter parent, AHListener listener, AdView adRef) {
        super(parent, listener, adRef, AdFormat.BANNER);
        destroy();
    }

    @Override
    public void releaseResources() {
        // Captures the view's current listener so that release can restore it after
        // internalListener has replaced it.
        savedListener = adRef.get().getAdListener();
    }


    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            adRef.get().setAdListener(internalListener);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // The original listener goes back on the view before the base release runs.
            // savedListener is cleared afterwards, so any callbacks that come later are not
            // forwarded.
            adRef.get().setAdListener(savedListener);
        }
        super.release();
        savedListener = null;
    }

    public AdInfo createAdData(AdView ad, String unitId, Object size) {
        return new AdInfo(AdSdk.ADMOB, ad, ad.getAdUnitId());
    }

    @Override
    public void attach(Object ad) {
        AppUtils.runOnMainOrPost(() -> {
            // Uses the mediation adapter class name from the response info. When the view has no
            // response info, it falls back to the AdMob SDK name.
            String mediationAdapter = adRef.get().getResponseInfo() != null
                    ? adRef.get().getResponseInfo().getMediationAdapterClassName()
                    : AdSdk.ADMOB.getName();
            AdInfo data = createAdData(adRef.get(), null, null);

            MediationResponseUtils.passMediationCredentials(adRef.get().getResponseInfo(), data);
            MediationResponseUtils.forwardBiddingWinner(adRef.get(), data, mediationAdapter);

            // currentAdapter is assigned even when the factory returns null. In that case
            // onAdClosed has nothing to stop.
            AdLifecycle adapter = AdapterFactory.createBannerAdapter(AdSdk.ADMOB, data.hasResponseId(), mediationAdapter, parent, listener, data, adRef.get(), null);
            currentAdapter = adapter;
            if (adapter != null) {
                adapter.attach(adRef.get());
            }
            if (savedListener != null) {
                savedListener.onAdLoaded();
            }
        });
    }

    @Override
    public Object getAdObject() {
        return null;
    }
}
