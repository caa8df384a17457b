package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * IronSource interstitial data, taken from a bid parsed against the current activity.
 */
public class IronSourceInterstitialWrapper2 extends BaseRewardedWrapper {

    public final BidResponse2 ironSourceAdapter;
    public final AdInfo adUnit;

    public IronSourceInterstitialWrapper2(Object ad, AdInfo adUnit, InterstitialConfig extraMd) {
        super();
        setAdReference(new WeakReference<Object>(ad));
        this.adUnit = adUnit;
        // The placement comes from the unit's "placement_id" extra.
        this.ironSourceAdapter = new BidResponse2(extraMd, adUnit.getSdk(), AdFormat.INTERSTITIAL, adUnit.getStringExtra("placement_id"));
    }

    @Override
    public void reset(Object ad) {
        // Without an activity no bid is parsed, so getAdId keeps whatever the adapter held before.
        if (getActivity() == null) return;
        ironSourceAdapter.parseBid(new WeakReference<Object>(getActivity()));
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public String getBidId() {
        return null;
    }

    @Override
    public Double getPrice() {
        return null;
    }

    @Override
    public String getAdId(Object ad) {
        // Comes from the last parsed bid; it reflects nothing until reset has parsed one.
        return ironSourceAdapter.getCreativeId();
    }

    @Override
    public AdInfoProvider getInfoProvider() {
        return ironSourceAdapter;
    }

    @Override
    public AdSdk getSdkType() {
        return AdSdk.IRONSOURCE;
    }

    @Override
    public String getAdUnitId() {
        return adUnit.getUnitId();
    }

    @Override
    public String getAdUnitName() {
        return adUnit.getResponseId();
    }

    @Override
    public AdLayoutParams createFormatInfo() {
        return new AdLayoutParams(AdFormat.INTERSTITIAL);
    }

    @Override
    public AdSdk getAdSdk() {
        return adUnit.getSdk();
    }

    @Override
    public void onPause() {
        // Pausing reloads the adapter rather than releasing it.
        ironSourceAdapter.reload();
    }

    @Override
    public void clearRefs() {
        super.clearRefs();
        ironSourceAdapter.reset();
        adUnit.clearData();
    }

}
