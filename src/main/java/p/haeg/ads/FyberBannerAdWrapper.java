/*
 * Intercepts a Fyber banner's listener callbacks. getAdObject hands out internalListener, which
 * forwards each event to the external listener when one was given. On onShow it first releases the
 * current adapter and builds an AdInfo from the banner's placement id, with the shown string as
 * mediation id. It then creates a BannerShowWrapper, attaches it to the banner's container and
 * forwards the event; the other events are only forwarded.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.mibefen.sdk.engine.mediators.fyber.banner.FyberBannerWrapper;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;

public class FyberBannerAdWrapper extends AbstractAdWrapper<FyberBannerWrapper> {

    public final BannerListener externalListener;

    public FyberBannerAdWrapper(AdVerificationReporter root, AHListener adapterListener, FyberBannerWrapper fyberBannerWrapper, BannerListener externalListener) {
        super(root, adapterListener, fyberBannerWrapper, AdFormat.BANNER);
        this.externalListener = externalListener;
        destroy();
    }

    @Override
    public Object getAdObject() {
        // Returns the forwarding listener rather than the banner, so callers receive the layer
        // that intercepts events.
        return internalListener;
    }


    /**
     * Field initializers run before the constructor body; the listener reads externalListener only
     * when a callback fires, by which time it has been set.
     */
    public final BannerListener internalListener = new BannerListener() {
        @Override
        public void onLoad(String s) {
            if (externalListener != null) {
                externalListener.onLoad(s);
            }
        }

        @Override
        public void onError(String s, BannerError bannerError) {
            if (externalListener != null) {
                externalListener.onError(s, bannerError);
            }
        }

        @Override
        public void onShow(String s, ImpressionData impressionData) {
            // Releasing first drops any adapter from an earlier show before the new one replaces
            // it.
            releaseAdapter();
            AdInfo adInfo = createAdContext(adRef.get(), null, null);
            adInfo.setMediationId(s);
            currentAdapter = new BannerShowWrapper(parent, listener, null, adInfo, adRef);
            if (currentAdapter != null) {
                currentAdapter.attach(adRef.get().getContainer());
            }
            // Forwarded only after the show adapter is attached to the container.
            if (externalListener != null) {
                externalListener.onShow(s, impressionData);
            }
        }

        @Override
        public void onClick(String s) {
            if (externalListener != null) {
                externalListener.onClick(s);
            }
        }

        @Override
        public void onRequestStart(String s, String requestId) {
            if (externalListener != null) {
                externalListener.onRequestStart(s, requestId);
            }
        }
    };

    @Override
    public void resumeAdState() {

    }

    @Override
    public void releaseResources() {

    }

    /**
     * mediationId and activity are ignored; the AdInfo takes the wrapped banner's placement id.
     */
    public AdInfo createAdContext(FyberBannerWrapper adObj, String mediationId, Object activity) {
        return new AdInfo(AdSdk.FYBER, adObj, adObj.getPlacementId());
    }
}
