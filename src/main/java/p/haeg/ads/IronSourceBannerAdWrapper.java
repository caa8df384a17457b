/*
 * Wraps an IronSourceBannerLayout by putting its own BannerListener on the layout and forwarding
 * every event to the listener the layout had before. An impression listener registered with
 * IronSource at construction rebuilds the banner adapter on each impression, using the reported ad
 * network. releaseResources captures the original listener, resumeAdState installs the forwarding
 * one, and release puts the original back and unregisters the impression listener.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import org.json.JSONObject;

public class IronSourceBannerAdWrapper extends AbstractAdWrapper<IronSourceBannerLayout> {

    /**
     * Latest impression reported; it starts as a placeholder built from empty JSON.
     */
    public ImpressionData impressionData;
    /**
     * The layout's own listener, captured by releaseResources; until then no events are forwarded.
     */
    public BannerListener savedBannerListener = null;

    public final BannerListener bannerListener = new BannerListener() {
        @Override
        public void onBannerAdLoaded() {
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdLoaded();
            }
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdLoadFailed(ironSourceError);
            }
        }

        @Override
        public void onBannerAdClicked() {
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdClicked();
            }
        }

        @Override
        public void onBannerAdScreenPresented() {
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdScreenPresented();
            }
        }

        @Override
        public void onBannerAdScreenDismissed() {
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdScreenDismissed();
            }
        }

        @Override
        public void onBannerAdLeftApplication() {
            // Runs before forwarding, and only for the leave-application event.
            if(currentAdapter != null) {
                currentAdapter.onStop();
            }
            if (savedBannerListener != null) {
                savedBannerListener.onBannerAdLeftApplication();
            }
        }
    };

    public final ImpressionDataListener impressionListener = new ImpressionDataListener() {
        @Override
        public void onImpressionSuccess(ImpressionData impressionData) {
            IronSourceBannerAdWrapper.this.impressionData = impressionData;
            // Releases the adapter from the previous impression before a new one replaces it.
            releaseAdapter();
            // Example: an impression with no ad network builds the adapter under the
            // AdSdk.IRONSOURCE name.
            String network = IronSourceBannerAdWrapper.this.impressionData.getAdNetwork() != null ? IronSourceBannerAdWrapper.this.impressionData.getAdNetwork() : AdSdk.IRONSOURCE.getName();
            currentAdapter = AdapterFactory.createBannerAdapter(AdSdk.IRONSOURCE, false, network, parent, listener, createAdInfo(adRef.get(), null, null), adRef.get(), null);
            // The factory can return null; then no adapter is attached until the next impression.
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get());
            }
        }
    };

    public IronSourceBannerAdWrapper(AdVerificationReporter context, AHListener listener, IronSourceBannerLayout ironSourceBannerLayout) {
        super(context, listener, ironSourceBannerLayout, AdFormat.BANNER);
        // destroy runs the parent teardown and then registers the impression listener, so each new
        // wrapper listens for impressions from the start.
        destroy();
        impressionData = new ImpressionData(new JSONObject());
    }

    public AdInfo createAdInfo(IronSourceBannerLayout adObject, String ext1, Object ext2) {
        return new AdInfo(AdSdk.IRONSOURCE, adObject, adObject.getPlacementName());
    }

    @Override
    public Object getAdObject() {
        return bannerListener;
    }

    @Override
    public void resumeAdState() {
        if(adRef != null && adRef.get() != null) {
            adRef.get().setBannerListener(bannerListener);
        }
    }

    @Override
    public void releaseResources() {
        savedBannerListener = adRef.get().getBannerListener();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Registered after the parent teardown; release is where it is removed again.
        IronSource.addImpressionDataListener(impressionListener);
    }

    @Override
    public void release() {
        if(adRef != null && adRef.get() != null) {
            // The forwarding listener comes off before the saved one goes back, and the saved
            // field is cleared only at the very end.
            adRef.get().removeBannerListener();
            adRef.get().setBannerListener(savedBannerListener);
        }
        IronSource.removeImpressionDataListener(impressionListener);
        super.release();
        savedBannerListener = null;
    }

}
