/*
 * Rewarded-ad adapter that reads its data through an AdMarkupParser: loading gives the parser an
 * activity, and the creative id, markup and landing page are read back from it. Response id and ad
 * SDK come from the ad info, the view is held weakly, and the ad unit id is always null and the
 * price always 0.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class ChartboostRewardedAd extends ActivityAwareViewHolder implements ExtendedAdAdapter {

    public final AdInfo adInfo;
    public final AdMarkupParser bridge;
    public final AdTemplateType adType;

    public ChartboostRewardedAd(Object view, AdInfo adInfo, AdTemplateType adType, AdMarkupParser bridge) {
        setViewRef(new WeakReference<>(view));
        this.adInfo = adInfo;
        this.adType = adType;
        this.bridge = bridge;
    }

    @Override
    public void load(Object view) {
        // An Activity argument is parsed directly. Any other view falls back to the activity
        // stored in the holder, and when that is null nothing is parsed.
        if(view instanceof Activity) {
            bridge.parseResponse(new WeakReference<>(view));
        }
        else if(getActivity() != null) {
            bridge.parseResponse(new WeakReference<>(getActivity()));
        }
    }

    @Override
    public String getCreativeId(Object view) {
        return bridge.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return bridge;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return adType;
    }

    @Override
    public String getContent() {
        return bridge.getMarkup();
    }

    @Override
    public String getMediationId() {
        return bridge.landingPage;
    }

    @Override
    public String getAdUnitId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return 0d;
    }

    @Override
    public String getResponseId() {
        return adInfo.getResponseId();
    }

    @Override
    public String getImpressionId() {
        return bridge.getMarkup();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.REWARDED);
    }

    @Override
    public AdSdk getAdSdk() {
        return adInfo.getSdk();
    }

    @Override
    public void pause() {
        bridge.release();
    }

    @Override
    public void reset() {
        // Clears the holder state and the ad info. The parser is left as it is and is released
        // only by pause.
        super.reset();
        adInfo.clearData();
    }
}
