package p.haeg.ads;

import android.os.Bundle;
import android.text.TextUtils;

import com.mibefen.sdk.engine.AdSdk;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 *
 * A holder of information about a single ad object
 */
public class AdInfo {
    public final String unitId;
    /**
     * Only a weak reference to the constructor's ad. adObject below is a separate strong slot that
     * only setAdObject fills.
     */
    public final WeakReference<Object> adRef;
    public final AdSdk sdk;
    public final Double price;
    public Object adObject;
    public String responseId;
    public String config;
    /**
     * Set through setSdk; getSdk still returns the constructor's sdk.
     */
    public AdSdk currentSdk;
    public Map<String, Object> extras;
    public Bundle bundle;
    public String mediationId;

    /**
     * Create AdInfo object
     *
     * @param sdk      {@link AdSdk} The SDK that the ad uses.
     * @param adObject The ad object
     */
    public AdInfo(AdSdk sdk, Object adObject, String unitId) {
        // Without config or price; both stay null.
        this(sdk, adObject, unitId, null, null);
    }

    /**
     * Create AdInfo object
     *
     * @param sdk      {@link AdSdk} The SDK that the ad uses.
     * @param adObject The ad object
     */
    public AdInfo(AdSdk sdk, Object adObject) {
        this(sdk, adObject, null, null, null);
    }

    /**
     * Create AdInfo object
     *
     * @param sdk      {@link AdSdk} The SDK that the ad uses.
     * @param adObject The ad object
     */
    public AdInfo(AdSdk sdk, Object adObject, String unitId, String config, Double price) {
        this.sdk = sdk;
        this.adRef = new WeakReference<>(adObject);
        this.unitId = unitId;
        this.config = config;
        this.price = price;
    }

    /**
     * Sets the current sdk that the ad is using
     *
     * @param currentSdk
     */
    public void setSdk(AdSdk currentSdk) {
        this.currentSdk = currentSdk;
    }

    /**
     * Stores the extras the current ad object used
     *
     * @param extras
     */
    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Gets the config when both sdks are the same
     */
    public String getConfigIfSameSdk(AdSdk instanceSdk, AdSdk contructorSdk) {
        // Returns config only when both arguments are the same AdSdk constant, otherwise null.
        return instanceSdk == contructorSdk ? config : null;
    }


    /**
     * Stores the Id of the current ad object used
     *
     * @param responseId
     */
    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public void setMediationId(String mediationId) {
        this.mediationId = mediationId;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getResponseId() {
        return responseId;
    }

    /**
     * Stores the current ad object used
     *
     * @param adObject
     */
    public void setAdObject(Object adObject) {
        this.adObject = adObject;
    }

    public Object getAdObject() {
        return adObject;
    }

    /**
     * Stores the config of the current ad object
     *
     * @param config
     */
    public void setConfig(String config) {
        this.config = config;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Sets the bundle the current ad object used
     *
     * @param bundle
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Null once the ad has been garbage collected or after clearData.
     */
    public Object getAd() {
        if (this.adRef != null) {
            return adRef.get();
        }
        return null;
    }

    public AdSdk getSdk() {
        return this.sdk;
    }

    public boolean hasResponseId() {
        return !TextUtils.isEmpty(responseId);
    }

    public String getMediationId() {
        return mediationId;
    }

    /**
     * Clears the weak reference, so getAd returns null afterwards. sdk, unitId and price are final
     * and survive. The extras map is emptied in place, so every holder of that map sees it empty.
     */
    public void clearData() {
        if (adRef != null) {
            adRef.clear();
        }

        bundle = null;
        currentSdk = null;
        adObject = null;
        config = null;

        if (extras != null)
            extras.clear();

        bundle = null;
        mediationId = null;
        responseId = null;

    }

    /**
     * Lookup order: a non-null bundle value for key, then a non-empty mediation id, then the unit
     * id, which may itself be null.
     */
    public String getStringExtra(String key) {
        Bundle bundle = getBundle();
        if (bundle != null) {

            Object responseObject = bundle.get(key);
            if (responseObject != null) {
                // Values stored under key must be strings, or this cast throws ClassCastException.
                return (String) responseObject;
            }
        }

        if (!TextUtils.isEmpty(getMediationId()))
            return getMediationId();

        return getUnitId();
    }
}
