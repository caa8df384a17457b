/*
 * Inserts a delegate into Chartboost's single global delegate slot for a rewarded ad.
 * releaseResources saves the delegate already installed, resumeAdState installs this wrapper's
 * chartboostDelegate, and destroy puts the saved one back. Every callback passes through to the
 * saved delegate when there is one. Displaying a rewarded video also creates a
 * ChartboostRewardedAdapter tied to Chartboost's impression activity, and either close callback
 * stops it.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.chartboost.rewarded.ChartBoostRewardedAd;
import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostRewardedAdWrapper extends AbstractAdWrapper<ChartBoostRewardedAd> {

    public ChartboostRewardedAdWrapper(AdVerificationReporter oms, AHListener listener, ChartBoostRewardedAd ad) {
        super(oms, listener, ad, AdFormat.REWARDED);
        destroy();
    }

    /**
     * The delegate Chartboost held before this wrapper's, captured by releaseResources; callbacks
     * forward to it only when it is set.
     */
    public ChartboostDelegate previousDelegate;

    /**
     * releaseResources has to run before this: otherwise it would capture chartboostDelegate
     * itself as the earlier delegate, and every forwarded callback would call itself.
     */
    @Override
    public void resumeAdState() {
        Chartboost.setDelegate(chartboostDelegate);
    }


    @Override
    public Object getAdObject() {
        return chartboostDelegate;
    }

    @Override
    public Object getAd() {
        return getAdObject();
    }

    public final ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError cbImpressionError) {
            if (previousDelegate != null) {
                previousDelegate.didFailToLoadRewardedVideo(location, cbImpressionError);
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (previousDelegate != null) {
                previousDelegate.didCloseRewardedVideo(location);
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // The three should* callbacks return true when there is no earlier delegate and
            // otherwise return its answer, so this wrapper never blocks a request or display on
            // its own.
            if (previousDelegate == null) {
                return true;
            }
            return previousDelegate.shouldDisplayRewardedVideo(location);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            // Any adapter held from before is released before this display's adapter is made.
            releaseAdapter();
            // Any current activity that is not a CBImpressionActivity is treated as not found.
            Object currentActivity = ReflectionUtils.getCurrentActivity();
            CBImpressionActivity activity = currentActivity instanceof CBImpressionActivity ? (CBImpressionActivity) currentActivity : null;
            if (activity != null) {
                adRef.get().setActivity(activity);
                // The new adapter gets a null container and an AdInfo for CHARTBOOST wrapping the
                // ad held in adRef.
                currentAdapter = new ChartboostRewardedAdapter(parent, listener, null, createAdInfo(adRef.get(), null, null));
                currentAdapter.detach(activity);
            }
            // The earlier delegate hears of the display after the adapter work, whether or not an
            // impression activity was found.
            if (previousDelegate != null) {
                previousDelegate.didDisplayRewardedVideo(location);
            }
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            if (previousDelegate != null) {
                previousDelegate.didCacheRewardedVideo(location);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError cbImpressionError) {
            if (previousDelegate != null) {
                previousDelegate.didFailToLoadInterstitial(location, cbImpressionError);
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            if (previousDelegate != null) {
                previousDelegate.didDismissInterstitial(location);
            }
        }

        @Override
        public void didCloseInterstitial(String location) {
            // This close callback and didCloseRewardedVideo both stop currentAdapter.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (previousDelegate != null) {
                previousDelegate.didCloseInterstitial(location);
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            if (previousDelegate != null) {
                previousDelegate.didClickInterstitial(location);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            if (previousDelegate != null) {
                previousDelegate.didClickRewardedVideo(location);
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            if (previousDelegate == null) {
                return true;
            }
            return previousDelegate.shouldRequestInterstitial(location);
        }

        @Override
        public void didCacheInterstitial(String location) {
            if (previousDelegate != null) {
                previousDelegate.didCacheInterstitial(location);
            }
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError cbClickError) {
            if (previousDelegate != null) {
                previousDelegate.didFailToRecordClick(location, cbClickError);
            }
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            if (previousDelegate == null) {
                return true;
            }
            return previousDelegate.shouldDisplayInterstitial(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            if (previousDelegate != null) {
                previousDelegate.didCompleteRewardedVideo(location, reward);
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            if (previousDelegate != null) {
                previousDelegate.didDisplayInterstitial(location);
            }
        }

        @Override
        public void didInitialize() {
            if (previousDelegate != null) {
                previousDelegate.didInitialize();
            }
        }

        @Override
        public void willDisplayInterstitial(String location) {
            if (previousDelegate != null) {
                previousDelegate.willDisplayInterstitial(location);
            }
        }

        @Override
        public void willDisplayVideo(String location) {
            if (previousDelegate != null) {
                previousDelegate.willDisplayVideo(location);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            if (previousDelegate != null) {
                previousDelegate.didDismissRewardedVideo(location);
            }
        }
    };


    @Override
    public void releaseResources() {
        // Captures whatever delegate Chartboost holds now, so callbacks can forward to it and
        // destroy can reinstall it.
        previousDelegate = (ChartboostDelegate) (Object) Chartboost.getDelegate();
    }

    /**
     * Only adRe is used; the SDK is always CHARTBOOST and the other two parameters are ignored.
     */
    public AdInfo createAdInfo(ChartBoostRewardedAd adRe, String unityBannerIsid, Object unityBanner) {
        return new AdInfo(AdSdk.CHARTBOOST, adRe);
    }

    @Override
    public void destroy() {
        super.destroy();
        // After the parent's destroy, the captured delegate goes back into Chartboost; if none was
        // captured, null is set.
        Chartboost.setDelegate(previousDelegate);
    }


}
