/*
 * Builds an interstitial config by passing the JSON and "interstitial" to BaseAdConfig.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class UnityInterstitialConfig extends BaseAdConfig {

    public UnityInterstitialConfig(JSONObject config) {
        super(config, "interstitial");
    }
}
