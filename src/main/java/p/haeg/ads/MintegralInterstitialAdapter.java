/*
 * Intercepts a Mintegral interstitial handler's listener to verify loaded ads while the app's own
 * listener keeps receiving callbacks. releaseResources looks up the app's InterstitialListener
 * through ActivityFinder, searching from the handler to depth 3, resumeAdState installs
 * mintegralListener on the handler, and release puts the app's listener back. A successful load
 * replaces currentAdapter with a new MintegralInterstitialVerifier attached to the handler.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.out.InterstitialListener;
import com.mbridge.msdk.out.MBInterstitialHandler;
import com.mbridge.msdk.out.MBridgeIds;

public class MintegralInterstitialAdapter extends AbstractAdWrapper<MBInterstitialHandler> {

    public InterstitialListener externalListener = null;

    public final InterstitialListener mintegralListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdClick(MBridgeIds mBridgeIds) {
            if (externalListener != null) externalListener.onInterstitialAdClick(mBridgeIds);
        }

        @Override
        public void onInterstitialClosed(MBridgeIds mBridgeIds) {
            if (externalListener != null) externalListener.onInterstitialClosed(mBridgeIds);
        }

        @Override
        public void onInterstitialLoadFail(MBridgeIds mBridgeIds, String s) {
            if (externalListener != null) externalListener.onInterstitialLoadFail(mBridgeIds, s);
        }

        @Override
        public void onInterstitialLoadSuccess(MBridgeIds mBridgeIds) {
            // Earlier verification is released before the new verifier is created and attached,
            // and the app is notified only after that.
            releaseAdapter();
            currentAdapter = new MintegralInterstitialVerifier(parent, listener, null, createAdResult(adRef.get(), null, null), adRef.get());
            currentAdapter.attach(adRef.get());

            if (externalListener != null) externalListener.onInterstitialLoadSuccess(mBridgeIds);
        }

        @Override
        public void onInterstitialShowFail(MBridgeIds mBridgeIds, String s) {
            if (externalListener != null) externalListener.onInterstitialShowFail(mBridgeIds, s);
        }

        @Override
        public void onInterstitialShowSuccess(MBridgeIds mBridgeIds) {
            if (externalListener != null) externalListener.onInterstitialShowSuccess(mBridgeIds);
        }
    };

    public MintegralInterstitialAdapter(MBInterstitialHandler adRef, AdVerificationReporter parent, AHListener listener) {
        super(parent, listener, adRef, AdFormat.INTERSTITIAL);
        destroy();
    }

    @Override
    public void releaseResources() {
        externalListener = ActivityFinder.findInstanceWithDepth(InterstitialListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        // Guards against a cleared or missing reference, in which case nothing is installed.
        if (adRef != null && adRef.get() != null)
            adRef.get().setInterstitialListener(mintegralListener);
    }

    /**
     * Unlike the Chartboost variant, the config string is stored on the AdInfo; callback is
     * ignored.
     */
    public AdInfo createAdResult(MBInterstitialHandler adObject, String config, Object callback) {
        AdInfo adInfo = new AdInfo(AdSdk.MINTEGRAL, adObject);
        adInfo.setConfig(config);
        return adInfo;
    }

    @Override
    public void release() {
        // The app's listener is restored before the base release and the field is cleared only
        // afterwards, so the handler goes back to the listener saved by releaseResources.
        if (adRef != null && adRef.get() != null)
            adRef.get().setInterstitialListener(externalListener);
        super.release();
        externalListener = null;
    }

    @Override
    public Object getAdObject() {
        return null;
    }
}
