/*
 * Provides data for an interstitial ad by delegating to a bid parser. The parser is built from the
 * config, the ad unit's SDK and the unit's "placement_id" extra. load hands the parser a weak
 * reference to the current activity, and the creative id and payload then come from the parser.
 * Content, impression id and price are always null. pause asks the parser to reload, and reset
 * clears the parser and the ad unit.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class IronSourceInterstitialAdData extends ActivityAwareViewHolder {

    public final IronSourceInterstitialBidParser ironSourceAdapter;
    public final AdInfo adUnit;

    public IronSourceInterstitialAdData(Object ad, AdInfo adUnit, InterstitialConfig extraMd) {
        super();
        setViewRef(new WeakReference<Object>(ad));
        this.adUnit = adUnit;
        this.ironSourceAdapter = new IronSourceInterstitialBidParser(extraMd, adUnit.getSdk(), AdFormat.INTERSTITIAL, adUnit.getStringExtra("placement_id"));
    }

    @Override
    public void load(Object ad) {
        // Without an activity the parser is not called at all.
        if (getActivity() == null) return;
        ironSourceAdapter.parseBid(new WeakReference<Object>(getActivity()));
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getCreativeId(Object ad) {
        return ironSourceAdapter.getCreativeId();
    }

    @Override
    public AdPayload getAdPayload() {
        return ironSourceAdapter;
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.IRONSOURCE;
    }

    @Override
    public String getAdUnitId() {
        return adUnit.getUnitId();
    }

    @Override
    public String getResponseId() {
        return adUnit.getResponseId();
    }

    @Override
    public BannerSize getBannerSize() {
        return new BannerSize(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnit.getSdk();
    }

    @Override
    public void pause() {
        ironSourceAdapter.reload();
    }

    @Override
    public void reset() {
        super.reset();
        ironSourceAdapter.reset();
        adUnit.clearData();
    }

}
