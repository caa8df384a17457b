package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Rewarded ad whose data comes from an IronSourceBidParser. resolveAdId asks the parser, while
 * getCreativeId returns null.
 */
public class IronSourceRewardedAd extends ActivityAwareViewHolder implements ExtendedAdAdapter {
    public final IronSourceBidParser adLoader;
    public final AdInfo adConfig;

    public IronSourceRewardedAd(Object adObject, AdInfo adConfig, RewardedConfig2 config) {
        setViewRef(new WeakReference<>(adObject));
        this.adConfig = adConfig;
        // The parser is keyed by the "placement_id" extra of adConfig.
        adLoader = new IronSourceBidParser(config, adConfig.getSdk(), AdFormat.REWARDED, adConfig.getStringExtra("placement_id"));
    }

    @Override
    public void attach(Object object) {
        adLoader.fetchBid(new WeakReference<>(object));
    }

    @Override
    public String resolveAdId(Object adObject) {
        return adLoader.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return adLoader;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.IRONSOURCE;
    }

    @Override
    public String getMarkup() {
        return null;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    @Override
    public AdTemplateType getTemplateType() {
        return AdTemplateType.REWARDED_AD_JSON;
    }

    @Override
    public String getAdUnitId() {
        return adConfig.getUnitId();
    }

    @Override
    public String getPlacementId() {
        // The placement id reported here is the config's response id.
        return adConfig.getResponseId();
    }

    @Override
    public BannerSize getSizeInfo() {
        return new BannerSize(AdFormat.REWARDED);
    }


    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getCreativeId() {
        return null;
    }


    @Override
    public AdSdk getSdkOfConfig() {
        return adConfig.getSdk();
    }


    @Override
    public void clearRefs() {
        // Base references are cleared first, then the parser state, then the config data.
        super.clearRefs();
        adLoader.reset();
        adConfig.clearData();

    }

    @Override
    public void pause() {
        adLoader.pauseLoading();
    }
}
