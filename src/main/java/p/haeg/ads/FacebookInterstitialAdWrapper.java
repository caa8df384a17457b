/*
 * Verifies a Facebook interstitial by giving the SDK its own listener, adListener, which passes
 * each callback on to the publisher's extendedListener when one was given. When the ad loads, its
 * result is checked first, and a BLOCKED result is reported to the manager before the publisher
 * hears of the load. prepareAd builds the serializer and the data provider that reportBlockedAd,
 * destroyAdapter and buildResultHolder read.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;

import org.json.JSONObject;

public class FacebookInterstitialAdWrapper extends BaseAdVerifier<InterstitialAd> {

    /**
     * manager and listener are kept here as well as passed to the base class, because
     * reportBlockedAd hands both to reportBlocked.
     */
    public final AdVerificationReporter manager;
    public final AHListener listener;
    /**
     * May be null, and every forwarding call checks it, so in that case the wrapper's own handling
     * still runs but nothing is forwarded.
     */
    public final InterstitialAdExtendedListener extendedListener;

    // Forwards every event to the publisher's listener, checking the ad once it has loaded
    public final InterstitialAdExtendedListener adListener = new InterstitialAdExtendedListener() {
        @Override
        public void onAdClicked(Ad ad) {
            if (extendedListener != null) {
                extendedListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            reportBlockedAd();
            if (extendedListener != null) {
                extendedListener.onAdLoaded(ad);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (extendedListener != null) {
                extendedListener.onError(ad, adError);
            }
        }

        @Override
        public void onInterstitialActivityDestroyed() {
            if (extendedListener != null) {
                extendedListener.onInterstitialActivityDestroyed();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (extendedListener != null) {
                extendedListener.onInterstitialDismissed(ad);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (extendedListener != null) {
                extendedListener.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (extendedListener != null) {
                extendedListener.onLoggingImpression(ad);
            }
        }

        @Override
        public void onRewardedAdCompleted() {
            if (extendedListener != null) {
                extendedListener.onRewardedAdCompleted();
            }
        }

        @Override
        public void onRewardedAdServerFailed() {
            if (extendedListener != null) {
                extendedListener.onRewardedAdServerFailed();
            }
        }

        @Override
        public void onRewardedAdServerSucceeded() {
            if (extendedListener != null) {
                extendedListener.onRewardedAdServerSucceeded();
            }
        }
    };

    public FacebookInterstitialAdWrapper(AdVerificationReporter manager,
                                       AHListener listener,
                                       InterstitialAdExtendedListener extendedListener,
                                       InterstitialAd ad) {
        super(ad, AdFormat.INTERSTITIAL, manager, listener);
        this.manager = manager;
        this.listener = listener;
        this.extendedListener = extendedListener;
    }

    @Override
    public Object getAd() {
        // Returns the forwarding listener rather than the InterstitialAd, so callers that take
        // this value get adListener.
        return adListener;
    }

    @Override
    public void destroyAdapter() {
        // Pauses the data provider that prepareAd created and leaves the listeners untouched.
        adDataProvider.pause();
    }

    public void reportBlockedAd() {
        AdResult adResult = getResult();
        // Only BLOCKED triggers a report, and every other state passes with no action. The
        // creative id is looked up by this wrapper's adFormat, while the format argument is fixed
        // to INTERSTITIAL.
        switch (adResult.getAdStateResult()) {
            case BLOCKED:
                manager.reportBlocked(
                        null,
                        AdFormat.INTERSTITIAL,
                        adDataProvider.getAdSdk(),
                        adDataProvider.getCreativeId(adFormat),
                        adDataProvider.getAdUnitId(),
                        listener,
                        null,
                        adResult.getBlockReasons()
                );
                break;
        }
    }

    @Override
    public AdRequestData buildResultHolder(InterstitialAd ad, JSONObject json) {
        return new AdRequestData(ad.getPlacementId(), adDataProvider.getAdSdk());
    }

    @Override
    public void prepareAd(InterstitialAd ad) {
        // Each call replaces both the parser and the data provider, and the AdInfo ties FACEBOOK
        // to this ad and its placement id.
        responseParser = new FacebookNativeSerializer();
        adDataProvider = new FacebookInterstitialAdData(ad, new AdInfo(AdSdk.FACEBOOK, ad, ad.getPlacementId()));
    }
}
