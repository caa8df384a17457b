package p.haeg.ads;

import org.json.JSONObject;

public class InterstitialFormat extends FyberAdConfig {


    /**
     * Fixes the format key to "interstitial" for the base parser.
     */
    public InterstitialFormat(JSONObject interstitialObject) {
        super(interstitialObject, "interstitial");
    }
}
