/*
 * Mediation config read from the "interstitial" section of the given JSON.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class InterstitialAdConfig extends MediationConfig {

    public InterstitialAdConfig(JSONObject json) {
        super(json, "interstitial");
    }
}
