/*
 * Wraps an IronSource rewarded ad so that its video callbacks pass through this object.
 * getAdObject() and getAd() hand out videoListener, which forwards every callback to the caller's
 * externalListener when one is set. A separate impression listener keeps the latest
 * ImpressionData; when the ad opens, that data names the ad network used to create a rewarded
 * adapter for the current activity. The constructor calls destroy(), whose override registers the
 * impression listener after the parent's destroy. release() unregisters it and drops the external
 * listener, after which forwarded callbacks do nothing.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.ironsource.rewarded.IronsourceRewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class IronSourceRewardedAdWrapper extends AbstractAdWrapper<IronsourceRewardedAd> {

    /**
     * Starts as an empty ImpressionData so getAdNetwork() can be called before any impression
     * arrives; each onImpressionSuccess replaces it.
     */
    public ImpressionData impressionData;
    public RewardedVideoListener externalListener;

    public IronSourceRewardedAdWrapper(AdVerificationReporter parent, AHListener listener, RewardedVideoListener externalListener, IronsourceRewardedAd ad) {
        super(parent, listener, ad, AdFormat.REWARDED);
        this.externalListener = externalListener;
        impressionData = new ImpressionData(new JSONObject());
        destroy();
    }

    @Override
    public void release() {
        // The parent's release runs first, then the impression listener is removed, so no later
        // impression updates impressionData.
        super.release();
        IronSource.removeImpressionDataListener(impressionListener);
        externalListener = null;
    }

    public final ImpressionDataListener impressionListener = new ImpressionDataListener() {

        @Override
        public void onImpressionSuccess(ImpressionData impressionData) {
            IronSourceRewardedAdWrapper.this.impressionData = impressionData;
        }
    };

    public final RewardedVideoListener videoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoAdStarted() {
            if (externalListener != null)
                externalListener.onRewardedVideoAdStarted();
        }

        @Override
        public void onRewardedVideoAdEnded() {
            if (externalListener != null)
                externalListener.onRewardedVideoAdEnded();
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            if (externalListener != null)
                externalListener.onRewardedVideoAdRewarded(placement);
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            if (externalListener != null)
                externalListener.onRewardedVideoAdShowFailed(ironSourceError);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean b) {
            if (externalListener != null)
                externalListener.onRewardedVideoAvailabilityChanged(b);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (externalListener != null)
                externalListener.onRewardedVideoAdClosed();
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // The previous adapter is released before currentAdapter is reassigned below.
            releaseAdapter();
            // With no current activity the method returns early, after calling the caller's
            // onRewardedVideoAdOpened.
            Activity activity = ReflectionUtils.getCurrentActivity();
            if (activity == null) {
                if (externalListener != null) {
                    externalListener.onRewardedVideoAdOpened();
                }
                return;
            }
            // Falls back to the IronSource SDK name until an impression has reported a network;
            // with no impression yet, the adapter is created for AdSdk.IRONSOURCE.getName().
            String currentAdNetwork = AdSdk.IRONSOURCE.getName();
            if (impressionData.getAdNetwork() != null) {
                currentAdNetwork = impressionData.getAdNetwork();
            }
            // The ad info carries only the wrapped ad's placement id, because createAdInfo ignores
            // its other two arguments. adRef.get() must still hold the ad here, since createAdInfo
            // calls getPlacementId on it.
            currentAdapter = AdapterFactory.createRewardedAdapter(AdSdk.IRONSOURCE, false, currentAdNetwork, parent, listener, createAdInfo(adRef.get(), null, null), activity);
            // A null adapter is skipped. In both branches of this callback, the caller's
            // onRewardedVideoAdOpened runs only after the adapter work is done.
            if (currentAdapter != null) {
                currentAdapter.detach(activity);
            }
            if (externalListener != null) {
                externalListener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            if (externalListener != null)
                externalListener.onRewardedVideoAdClicked(placement);
        }

    };

    @Override
    public Object getAdObject() {
        return videoListener;
    }

    @Override
    public Object getAd() {
        // Returns the same object as getAdObject().
        return getAdObject();
    }

    @Override
    public void resumeAdState() {
    }

    @Override
    public void destroy() {
        super.destroy();
        IronSource.addImpressionDataListener(impressionListener);
    }

    @Override
    public void releaseResources() {
    }

    /**
     * Builds the AdInfo from the ad's placement id alone; instanceName and instance are not used.
     */
    public AdInfo createAdInfo(IronsourceRewardedAd ad, String instanceName, Object instance) {
        return new AdInfo(AdSdk.IRONSOURCE, ad, ad.getPlacementId());
    }
}
