/*
 * Wraps a Google Ad Manager banner view so the SDK receives its lifecycle events first and still
 * passes them on to the app's own listener. releaseResources saves the view's current AdListener
 * and AppEventListener. resumeAdState installs internalListener and an empty app-event listener in
 * their place, and release puts the saved ones back before the base cleanup runs. When the view
 * reports a load, attach builds an AdInfo, hands the mediation response data to
 * MediationResponseUtils, creates a per-network banner adapter through AdapterFactory, and only
 * then forwards onAdLoaded to the app. Open and close events detach or stop that current adapter
 * on the main thread.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AppEventListener;

public class AdManagerBannerAdapter extends AbstractAdWrapper<AdManagerAdView> {

    /**
     * The app's listener captured by releaseResources; each internalListener callback forwards to
     * it when it is non-null.
     */
    public AdListener delegateListener = null;

    /**
     * Captured with delegateListener; while the view is wrapped it gets an empty listener, so app
     * events reach nobody until release restores this one.
     */
    private AppEventListener delegateAppEventListener = null;

    @Override
    public void releaseResources() {
        // Must run before resumeAdState: if internalListener were already installed, it would be
        // captured here and forward each event to itself. Both reads go through adRef.get() with
        // no null check, so the view must still be held.
        delegateListener = adRef.get().getAdListener();
        delegateAppEventListener = adRef.get().getAppEventListener();
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            // From here on the app hears view events only through internalListener's forwarding.
            adRef.get().setAdListener(internalListener);
            adRef.get().setAppEventListener(new AppEventListener() {
                @Override
                public void onAppEvent(String name, String info) {
                }
            });
        }
    }

    public AdManagerBannerAdapter(AdVerificationReporter context, AHListener listener, AdManagerAdView content) {
        super(context, listener, content, AdFormat.BANNER);
        destroy();
    }

    public AdInfo createConfig(AdManagerAdView object, String id, Object container) {
        // Only the view's ad unit id is used; the id and container arguments are ignored.
        return new AdInfo(AdSdk.GAM, object, object.getAdUnitId());
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // The app's listeners go back before the base cleanup runs.
            adRef.get().setAdListener(delegateListener);
            adRef.get().setAppEventListener(delegateAppEventListener);
        }
        super.release();
    }

    /**
     * Each callback runs the AdListener super method and then forwards to delegateListener if set,
     * except onAdLoaded, which hands off to attach so the app is told only after the banner
     * adapter exists.
     */
    public final AdListener internalListener = new AdListener() {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (delegateListener != null) {
                delegateListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Runs on the main thread; the app gets onAdClosed only after destroyAdapter and the
            // current adapter's onStop have run.
            AppUtils.runOnMainOrPost(() -> {
                destroyAdapter();
                if (currentAdapter != null) {
                    currentAdapter.onStop();
                }
                if (delegateListener != null) {
                    delegateListener.onAdClosed();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            if (delegateListener != null) {
                delegateListener.onAdFailedToLoad(error);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (delegateListener != null) {
                delegateListener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The argument is not used; attach reads the view from adRef.
            attach(null);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AppUtils.runOnMainOrPost(() -> {
                if (currentAdapter != null) {
                    // On open, the current adapter detaches from the view before the app's
                    // onAdOpened is called.
                    currentAdapter.detach(adRef.get());
                }
                if (delegateListener != null) {
                    delegateListener.onAdOpened();
                }
            });
        }
    };

    @Override
    public void attach(Object view) {
        AppUtils.runOnMainOrPost(() -> {
            // The mediation adapter class name from the response info, or GAM's own name when
            // there is no response info; it chooses which per-network adapter AdapterFactory
            // builds.
            String mediatedBy = adRef.get().getResponseInfo() != null ? adRef.get().getResponseInfo().getMediationAdapterClassName() : AdSdk.GAM.getName();
            AdInfo info = createConfig(adRef.get(), null, null);
            MediationResponseUtils.passMediationCredentials(adRef.get().getResponseInfo(), info);
            MediationResponseUtils.forwardBiddingWinner(adRef.get(), info, mediatedBy);

            // The factory may return null; currentAdapter is then null and later open and close
            // callbacks skip it.
            AdLifecycle bannerAdapter = AdapterFactory.createBannerAdapter(AdSdk.GAM, info.hasResponseId(), mediatedBy, parent, listener, info, adRef.get(), null);
            currentAdapter = bannerAdapter;
            if (bannerAdapter != null) {
                bannerAdapter.attach(adRef.get());
            }
            if (delegateListener != null) {
                // Posted in the same task as adapter creation, so onAdLoaded reaches the app after
                // the adapter is attached.
                delegateListener.onAdLoaded();
            }
        });
    }

    @Override
    public Object getAdObject() {
        return null;
    }
}
