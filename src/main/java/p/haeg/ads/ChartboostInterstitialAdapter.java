/*
 * Intercepts Chartboost's process-wide delegate so interstitial displays can be verified while the
 * app's own delegate keeps receiving callbacks. releaseResources saves whatever delegate
 * Chartboost currently holds into externalDelegate, resumeAdState installs chartboostDelegate in
 * its place, and release puts the saved delegate back. Most callbacks only forward; a displayed
 * interstitial replaces currentAdapter with a fresh one from ChartboostInterstitialAdFactory, and
 * a close stops it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.chartboost.interstitial.ChartBoostInterstitialAd;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostInterstitialAdapter extends AbstractAdWrapper<ChartBoostInterstitialAd> {

    /**
     * The delegate Chartboost held before wrapping; while it is null, forwarded callbacks are
     * dropped.
     */
    public ChartboostDelegate externalDelegate = null;

    /**
     * Installed as Chartboost's delegate by resumeAdState; every method forwards to
     * externalDelegate when one is set.
     */
    public final ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
        @Override
        public void didCacheInterstitial(String s) {
            if (externalDelegate != null) externalDelegate.didCacheInterstitial(s);
        }

        @Override
        public void didCacheRewardedVideo(String s) {
            if (externalDelegate != null) externalDelegate.didCacheRewardedVideo(s);
        }

        @Override
        public void didClickInterstitial(String s) {
            if (externalDelegate != null) externalDelegate.didClickInterstitial(s);
        }

        @Override
        public void didClickRewardedVideo(String s) {
            if (externalDelegate != null) externalDelegate.didClickRewardedVideo(s);
        }

        @Override
        public void didCloseInterstitial(String s) {
            // Stops the adapter created at display before the app's own close handling runs.
            if (currentAdapter != null) currentAdapter.onStop();
            if (externalDelegate != null) externalDelegate.didCloseInterstitial(s);
        }

        @Override
        public void didCloseRewardedVideo(String s) {
            if (externalDelegate != null) externalDelegate.didCloseRewardedVideo(s);
        }

        @Override
        public void didCompleteRewardedVideo(String s, int i) {
            if (externalDelegate != null) externalDelegate.didCompleteRewardedVideo(s, i);
        }

        @Override
        public void didDismissInterstitial(String s) {
            if (externalDelegate != null) externalDelegate.didDismissInterstitial(s);
        }

        @Override
        public void didDismissRewardedVideo(String s) {
            if (externalDelegate != null) externalDelegate.didDismissRewardedVideo(s);
        }

        @Override
        public void didDisplayInterstitial(String s) {
            // Any earlier adapter is released first; the new one is built with a null ad object
            // and an AdInfo whose ad is null, then detach(null) is called on it before the app
            // hears of the display.
            releaseAdapter();
            currentAdapter = new ChartboostInterstitialAdFactory()
                    .create(parent, listener, null, createAdResult(null, null, null), adRef);
            currentAdapter.detach(null);
            if (externalDelegate != null) externalDelegate.didDisplayInterstitial(s);
        }

        @Override
        public void didDisplayRewardedVideo(String s) {
            if (externalDelegate != null) externalDelegate.didDisplayRewardedVideo(s);
        }

        @Override
        public void didFailToLoadInterstitial(String s, CBError.CBImpressionError cbImpressionError) {
            if (externalDelegate != null) externalDelegate.didFailToLoadInterstitial(s, cbImpressionError);
        }

        @Override
        public void didFailToLoadRewardedVideo(String s, CBError.CBImpressionError cbImpressionError) {
            if (externalDelegate != null) externalDelegate.didFailToLoadRewardedVideo(s, cbImpressionError);
        }

        @Override
        public void didFailToRecordClick(String s, CBError.CBClickError cbClickError) {
            if (externalDelegate != null) externalDelegate.didFailToRecordClick(s, cbClickError);
        }

        @Override
        public void didInitialize() {
            if (externalDelegate != null) externalDelegate.didInitialize();
        }

        @Override
        public boolean shouldDisplayInterstitial(String s) {
            // With no app delegate the answer is true, so wrapping never blocks a display or
            // request; otherwise the app's answer is returned unchanged.
            return externalDelegate == null || externalDelegate.shouldDisplayInterstitial(s);
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String s) {
            return externalDelegate == null || externalDelegate.shouldDisplayRewardedVideo(s);
        }

        @Override
        public boolean shouldRequestInterstitial(String s) {
            return externalDelegate == null || externalDelegate.shouldRequestInterstitial(s);
        }

        @Override
        public void willDisplayInterstitial(String s) {
            if (externalDelegate != null) externalDelegate.willDisplayInterstitial(s);
        }

        @Override
        public void willDisplayVideo(String s) {
            if (externalDelegate != null) externalDelegate.willDisplayVideo(s);
        }
    };

    public ChartboostInterstitialAdapter(
            AdVerificationReporter parent, AHListener listener, ChartBoostInterstitialAd adRef) {
        super(parent, listener, adRef, AdFormat.INTERSTITIAL);
        destroy();
    }

    @Override
    public void releaseResources() {
        externalDelegate = (ChartboostDelegate) Chartboost.getDelegate();
    }

    @Override
    public void resumeAdState() {
        Chartboost.setDelegate(chartboostDelegate);
    }

    /**
     * config and callback are ignored; only the network and the given ad object, null in the
     * display path, are recorded.
     */
    public AdInfo createAdResult(ChartBoostInterstitialAd adObject, String config, Object callback) {
        return new AdInfo(AdSdk.CHARTBOOST, adObject);
    }

    @Override
    public void release() {
        // The saved delegate goes back to Chartboost before the base release runs, and the
        // reference is dropped only afterwards, since restoring after nulling would leave
        // Chartboost with no delegate.
        Chartboost.setDelegate(externalDelegate);
        super.release();
        externalDelegate = null;
    }

    @Override
    public Object getAdObject() {
        return null;
    }
}
