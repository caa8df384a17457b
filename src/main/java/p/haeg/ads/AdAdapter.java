/*
 * Contract for a per-network ad wrapper: the verification flow drives it with load, setActivity,
 * pause, reset and markStarted, and reads the ad's identifiers, content, price and views from it.
 */
package p.haeg.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.mibefen.sdk.engine.AdSdk;

public interface AdAdapter {

    String getCreativeId(Object ad);

    AdPayload getAdPayload();

    AdSdk getSdk();

    String getContent();

    String getImpressionId();

    String getAdUnitId();

    Double getPrice();

    Object getView();

    String getResponseId();

    ViewGroup getViewGroup();

    void reset();

    void setActivity(Activity activity);

    void pause();

    AdSdk getAdSdk();

    /**
     * Returns null unless overridden, and BaseAdAdapter.verifyAd treats null as not verifiable,
     * reporting the ad as validated on display.
     */
    default String getMediationId() { return null; }

    void load(Object ad);

    void markStarted();

    BannerSize getBannerSize();

}
