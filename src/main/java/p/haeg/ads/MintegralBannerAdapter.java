/*
 * Stands between a Mintegral banner view and the app's banner listener. listenerProxy forwards
 * each banner event to the app's listener and, on a successful load, replaces the current adapter
 * with a BannerAdResult attached to the view. releaseResources finds the app's listener by
 * searching the view object, resumeAdState installs the proxy on the view, and release puts the
 * app's listener back.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

public class MintegralBannerAdapter extends AbstractAdWrapper<MBBannerView> {

    /**
     * The app's listener as found by releaseResources; while it is null, events reach no one in
     * the app.
     */
    public BannerAdListener bannerListener = null;

    public MintegralBannerAdapter(MBBannerView ad, AdVerificationReporter parent, AHListener listener) {
        super(parent, listener, ad, AdFormat.BANNER);
        destroy();
    }

    public final BannerAdListener listenerProxy = new BannerAdListener() {

        @Override
        public void onLoadSuccessed(MBridgeIds mBridgeIds) {
            // Drops the adapter from any earlier load, so each successful load gets a fresh
            // BannerAdResult.
            releaseAdapter();
            currentAdapter = new BannerAdResult(parent, listener, null, createAdInfo(adRef.get(), null, null), adRef.get());
            currentAdapter.attach(adRef.get());
            // The app hears of the load only after the new adapter is attached.
            if (bannerListener != null) bannerListener.onLoadSuccessed(mBridgeIds);
        }

        @Override
        public void onLoadFailed(MBridgeIds mBridgeIds, String s) {
            if (bannerListener != null) bannerListener.onLoadFailed(mBridgeIds, s);
        }

        @Override
        public void onLogImpression(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.onLogImpression(mBridgeIds);
        }

        public void onClick(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.onClick(mBridgeIds);
        }

        public void onLeaveApp(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.onLeaveApp(mBridgeIds);
        }

        public void showFullScreen(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.showFullScreen(mBridgeIds);
        }

        public void closeFullScreen(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.closeFullScreen(mBridgeIds);
        }

        public void onCloseBanner(MBridgeIds mBridgeIds) {
            if (bannerListener != null) bannerListener.onCloseBanner(mBridgeIds);
        }
    };


    @Override
    public void releaseResources() {
        // Searches the view's object graph to a fixed depth of 3 for a BannerAdListener; when none
        // is found the field holds the null result.
        this.bannerListener = ActivityFinder.findInstanceWithDepth(BannerAdListener.class, adRef.get(), 3);
    }

    @Override
    public void resumeAdState() {
        if (adRef != null && adRef.get() != null) {
            adRef.get().setBannerAdListener(listenerProxy);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Restoring the listener before super.release() returns the view to the app's own
            // listener; the field is cleared only afterwards.
            adRef.get().setBannerAdListener(bannerListener);
        }
        super.release();
        bannerListener = null;
    }

    public AdInfo createAdInfo(MBBannerView wrapper, String adId, Object id) {
        AdInfo controller = new AdInfo(AdSdk.MINTEGRAL, wrapper);
        // adId is stored as the config; the caller in this class passes null.
        controller.setConfig(adId);
        return controller;
    }

    @Override
    public Object getAdObject() {
        return null;
    }
}
