package p.haeg.ads;

import org.json.JSONObject;

/**
 * Configuration section read from the "interstitial" key of the root JSON.
 */
public class InterstitialConfig5 extends AdConfigBase {

    public InterstitialConfig5(JSONObject rootJson) {
        super(rootJson, "interstitial");
    }

}
