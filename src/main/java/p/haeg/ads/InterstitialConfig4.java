package p.haeg.ads;

import org.json.JSONObject;

public class InterstitialConfig4 extends AdNetworkConfig3 {
    public InterstitialConfig4(JSONObject configJson) {
        // Passes the "interstitial" section key to the shared config parser.
        super(configJson, "interstitial");
    }
}
