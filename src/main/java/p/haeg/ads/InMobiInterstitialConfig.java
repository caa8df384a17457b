package p.haeg.ads;

import org.json.JSONObject;

/**
 * The InMobi interstitial settings: the "interstitial" section of the InMobi adapter config.
 */
public class InMobiInterstitialConfig extends ConfigHolder {

    public InMobiInterstitialConfig(JSONObject config) {
        super(config, "interstitial");
    }
}
