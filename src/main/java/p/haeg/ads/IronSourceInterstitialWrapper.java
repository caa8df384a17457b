/*
 * Watches an ironSource interstitial so an adapter can be attached when the ad opens, while still
 * passing every listener event on to the app. impressionListener is registered with IronSource
 * during construction and removed in release(), and each impression it receives replaces
 * impressionData. getAdObject hands out interstitialListener, whose open handler builds an adapter
 * from the stored impression before forwarding the event.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.ironsource.interstitial.IronsourceInterstitialAd;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import org.json.JSONObject;

/**
 * interstitialListener forwards every event to externalListener, which may be null. The latest
 * impression's network name picks the adapter class when an ad opens.
 */
public class IronSourceInterstitialWrapper extends AbstractAdWrapper<IronsourceInterstitialAd> {

    public final InterstitialListener externalListener;
    public ImpressionData impressionData;

    public IronSourceInterstitialWrapper(AdVerificationReporter parent, AHListener listener, InterstitialListener externalListener, IronsourceInterstitialAd ironsourceInterstitialAd) {
        super(parent, listener, ironsourceInterstitialAd, AdFormat.INTERSTITIAL);
        this.externalListener = externalListener;
        // Field initializers have already run by this point, so impressionListener is assigned
        // when destroy() registers it.
        destroy();
        // Placeholder that onInterstitialAdOpened reads until the first impression is delivered.
        impressionData = new ImpressionData(new JSONObject());
    }

    @Override
    public void destroy() {
        super.destroy();
        // Registers with IronSource's impression listeners. The constructor calls this, and
        // release() removes the listener.
        IronSource.addImpressionDataListener(impressionListener);
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public Object getAdObject() {
        // The returned listener sees events only if it is the one registered with IronSource for
        // this interstitial.
        return interstitialListener;
    }

    @Override
    public void resumeAdState() {

    }

    public AdInfo createAdInfo(IronsourceInterstitialAd adView, String bidUrl, Object extra) {
        return new AdInfo(AdSdk.IRONSOURCE, adView, adView.getPlacementId());
    }

    @Override
    public void release() {
        super.release();
        // Removes the listener that destroy() added, so IronSource stops writing into this
        // wrapper.
        IronSource.removeImpressionDataListener(impressionListener);
    }


    public final InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdClicked() {
            if (externalListener != null) {
                externalListener.onInterstitialAdClicked();
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            if (externalListener != null) {
                externalListener.onInterstitialAdClosed();
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            if (externalListener != null) {
                externalListener.onInterstitialAdLoadFailed(ironSourceError);
            }
        }

        @Override
        public void onInterstitialAdOpened() {
            releaseAdapter();
            // The network name of the latest delivered impression chooses the adapter class;
            // IRONSOURCE's name is used when that name is null.
            String adapterClass = impressionData.getAdNetwork() != null ? impressionData.getAdNetwork() : AdSdk.IRONSOURCE.getName();

            // The response-id flag is always false here, and AdInfo carries the wrapped ad's
            // placement id.
            currentAdapter = AdapterFactory.createInterstitialAdapter(AdSdk.IRONSOURCE, false, adapterClass, parent, listener, createAdInfo(adRef.get(), null, null), adRef.get());

            // Detached right after creation, before externalListener hears of the open.
            if (currentAdapter != null) {
                currentAdapter.detach(adRef.get());
            }
            if (externalListener != null) {
                externalListener.onInterstitialAdOpened();
            }
        }

        @Override
        public void onInterstitialAdReady() {
            if (externalListener != null) {
                externalListener.onInterstitialAdReady();
            }
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            if (externalListener != null) {
                externalListener.onInterstitialAdShowFailed(ironSourceError);
            }
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            if (externalListener != null) {
                externalListener.onInterstitialAdShowSucceeded();
            }
        }
    };

    public final ImpressionDataListener impressionListener = new ImpressionDataListener() {
        @Override
        public void onImpressionSuccess(ImpressionData impressionData) {
            // Each delivered impression replaces the stored one, with no check of which placement
            // it came from.
            IronSourceInterstitialWrapper.this.impressionData = impressionData;
        }
    };
}
