package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

/**
 * Installs its own listener on the InMobi ad. Each event goes first to the verification adapter
 * picked at load time, then to the publisher's externalListener.
 */
public class InMobiRewardedAdWrapper extends AbstractAdWrapper<InMobiInterstitial> {

    public InterstitialAdEventListener externalListener = null;

    public final InterstitialAdEventListener internalListener = new InterstitialAdEventListener() {
        @Override
        public void onAdFetchSuccessful(Object o, AdMetaInfo adMetaInfo) {
            // Callbacks typed as Object are cast to InMobiInterstitial, which throws if InMobi
            // passes anything else.
            handleAdFetchSuccessful((InMobiInterstitial) o, adMetaInfo);
        }

        @Override
        public void onAdLoadSucceeded(Object o, AdMetaInfo adMetaInfo) {
            handleAdLoadSucceeded((InMobiInterstitial) o, adMetaInfo);
        }

        @Override
        public void onAdLoadFailed(Object o, InMobiAdRequestStatus inMobiAdRequestStatus) {
            handleAdLoadFailed((InMobiInterstitial) o, inMobiAdRequestStatus);
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial, AdMetaInfo adMetaInfo) {
            // currentAdapter is set only after a successful load, so earlier display events reach
            // externalListener alone.
            if (currentAdapter != null) {
                currentAdapter.detach(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onAdDisplayed(inMobiInterstitial, adMetaInfo);
            }
        }

        @Override
        public void onAdClicked(Object o, Map map) {
            handleAdClicked((InMobiInterstitial) o, map);
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            if (externalListener != null) {
                externalListener.onRewardsUnlocked(inMobiInterstitial, map);
            }
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            if (externalListener != null) {
                externalListener.onAdWillDisplay(inMobiInterstitial);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            if (externalListener != null) {
                externalListener.onAdDisplayFailed(inMobiInterstitial);
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            if (currentAdapter != null) {
                // Dismissal stops the verification adapter before the publisher is told.
                currentAdapter.onStop();
            }
            if (externalListener != null) {
                externalListener.onAdDismissed(inMobiInterstitial);
            }
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            if (externalListener != null) {
                externalListener.onUserLeftApplication(inMobiInterstitial);
            }
        }


        void handleAdFetchSuccessful(InMobiInterstitial inMobiInterstitial, AdMetaInfo adMetaInfo) {
            if (externalListener != null) {
                externalListener.onAdFetchSuccessful(inMobiInterstitial, adMetaInfo);
            }
        }

        void handleAdLoadSucceeded(InMobiInterstitial inMobiInterstitial, AdMetaInfo adMetaInfo) {
            // Readiness is signalled first, then a fresh adapter for the winning buyer replaces
            // any earlier one. It receives the load before the publisher does.
            releaseAdapter();
            // The winning buyer from the bid info, or InMobi itself when there is none
            String buyerName = adMetaInfo.getBidInfo() != null ? adMetaInfo.getBidInfo().optString("buyerName", AdSdk.INMOBI.getName()) : AdSdk.INMOBI.getName();
            AdInfo adInfo = createAdInfo(adRef.get(), null, null);
            // The creative ID is stored as the adapter's config.
            adInfo.setConfig(adMetaInfo.getCreativeID());
            currentAdapter = AdapterFactory.createRewardedAdapter(AdSdk.INMOBI, false, buyerName, parent, listener, adInfo, adRef.get());
            // The factory result is null-checked. With no adapter, events reach only externalListener.
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onAdLoadSucceeded(inMobiInterstitial, adMetaInfo);
            }
        }

        void handleAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            if (externalListener != null) {
                externalListener.onAdLoadFailed(inMobiInterstitial, inMobiAdRequestStatus);
            }
        }

        void handleAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            if (externalListener != null) {
                externalListener.onAdClicked(inMobiInterstitial, map);
            }
        }
    };

    public InMobiRewardedAdWrapper(AdVerificationReporter parent, AHListener listener, InMobiInterstitial adObject) {
        super(parent, listener, adObject, AdFormat.REWARDED);
        destroy();
    }

    // Looks up the listener the publisher set on the ad so events can be forwarded to it
    @Override
    public void releaseResources() {
        // Searches at most 3 levels deep from the ad. With nothing found externalListener stays null and
        // nothing is forwarded.
        externalListener = ActivityFinder.findInstanceWithDepth(InterstitialAdEventListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            // Replaces the publisher's listener on the ad. detachListener puts it back.
            adRef.get().setListener(internalListener);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // The publisher's listener is restored before the base detach. externalListener is cleared
            // afterwards so no further events are forwarded.
            adRef.get().setListener(externalListener);
        }
        super.release();
        externalListener = null;
    }

    @Override
    public Object getAdObject() {
        return null;
    }

    public AdInfo createAdInfo(InMobiInterstitial adObject, String fallbackName, Object o) {
        // fallbackName and the last argument are ignored.
        return new AdInfo(AdSdk.INMOBI, adObject);
    }

}
