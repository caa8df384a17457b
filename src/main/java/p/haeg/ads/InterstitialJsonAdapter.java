package p.haeg.ads;

import org.json.JSONObject;

public class InterstitialJsonAdapter extends BaseAdConfig {

    /**
     * Passes the fixed key "interstitial" to the base config.
     */
    public InterstitialJsonAdapter(JSONObject config) {
        super(config, "interstitial");
    }
}
