/*
 * Builds the FyberAdConfig for the "interstitial" section of the given JSON.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class FyberInterstitialConfig extends FyberAdConfig {


    public FyberInterstitialConfig(JSONObject interstitialObject) {
        super(interstitialObject, "interstitial");
    }
}
