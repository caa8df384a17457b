/*
 * Wraps an InMobiBanner so the SDK sees its ad events while the app's own listener keeps receiving
 * them. releaseResources finds the listener already on the banner, resumeAdState installs
 * innerListener in its place, and release puts the saved listener back. innerListener runs the
 * default callback for each event and then forwards it unchanged to the saved listener. On a
 * fetch, it also replaces currentAdapter with a new banner adapter built from the fetch metadata
 * and attaches that adapter to the banner.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMobiBannerAdapter extends AbstractAdWrapper<InMobiBanner> {

    /**
     * The listener that was on the banner before the wrapper took over. It is set by
     * releaseResources, restored and cleared by release, and null until found.
     */
    public BannerAdEventListener bannerListener = null;

    public InMobiBannerAdapter(AdVerificationReporter adContext, AHListener listener, InMobiBanner object) {
        super(adContext, listener, object, AdFormat.BANNER);
        destroy();
    }

    @Override
    public void releaseResources() {
        // Searches the banner's object graph, down to depth 3, for a BannerAdEventListener. This
        // must run before resumeAdState installs innerListener, so the listener found is the app's
        // own and not innerListener, which forwards to this field.
        bannerListener = ActivityFinder.findInstanceWithDepth(BannerAdEventListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        // There is nothing to hook when the weak reference is missing or its banner has been
        // collected.
        if (adRef == null || adRef.get() == null) {
            return;
        }
        adRef.get().setListener(innerListener);
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Hands the banner back to the listener captured by releaseResources, so that listener
            // again receives events directly.
            adRef.get().setListener(bannerListener);
        }
        super.release();
        bannerListener = null;
    }

    public final BannerAdEventListener innerListener = new BannerAdEventListener() {

        @Override
        public void onAdFetchSuccessful(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
            super.onAdFetchSuccessful(inMobiBanner, adMetaInfo);
            // releaseAdapter runs before currentAdapter is replaced with the adapter for this
            // fetch.
            releaseAdapter();
            // Uses the bid info's "buyerName" when bid info exists and has that key, and the
            // InMobi name otherwise. For example, bid info {"buyerName":"X"} gives "X", and null
            // bid info gives AdSdk.INMOBI.getName().
            String buyerName = adMetaInfo.getBidInfo() != null ? adMetaInfo.getBidInfo().optString("buyerName", AdSdk.INMOBI.getName()) : AdSdk.INMOBI.getName();
            currentAdapter = AdapterFactory.createBannerAdapter(
                    AdSdk.INMOBI, false, buyerName,
                    parent, listener, createAdData(adRef.get(), adMetaInfo.getCreativeID(), adMetaInfo), adRef.get(), null);
            // When the factory returns null, nothing is attached and the dismiss callback skips
            // the adapter.
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
            if (bannerListener != null) {
                bannerListener.onAdFetchSuccessful(inMobiBanner, adMetaInfo);
            }
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
            super.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
            if (bannerListener != null) {
                bannerListener.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
            }
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
            // A dismissed banner stops the adapter created by the last fetch, if there is one.
            if (currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (bannerListener != null) {
                bannerListener.onAdDismissed(inMobiBanner);
            }
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onAdDisplayed(inMobiBanner);
            }
        }

        @Override
        public void onAdFetchFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
            }
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            super.onAdLoadSucceeded(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onAdLoadSucceeded(inMobiBanner);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
            }
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
            if (bannerListener != null) {
                bannerListener.onAdClicked(inMobiBanner, map);
            }
        }

        @Override
        public void onRequestPayloadCreated(byte[] bytes) {
            super.onRequestPayloadCreated(bytes);
            if (bannerListener != null) {
                bannerListener.onRequestPayloadCreated(bytes);
            }
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onRewardsUnlocked(inMobiBanner, map);
            if (bannerListener != null) {
                bannerListener.onRewardsUnlocked(inMobiBanner, map);
            }
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            super.onUserLeftApplication(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onUserLeftApplication(inMobiBanner);
            }
        }

    };

    /**
     * Builds the ad info handed to the banner adapter, tagged with AdSdk.INMOBI and holding the
     * fetch's creative id as its config.
     */
    public AdInfo createAdData(InMobiBanner adObj, String o, Object ad) {
        AdInfo data = new AdInfo(AdSdk.INMOBI, adObj);
        data.setConfig(o);
        return data;
    }

    @Override
    public Object getAdObject() {
        return null;
    }

}
