/*
 * Interstitial variant of the parent config, selecting its "interstitial" section.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class ChartboostInterstitialConfig extends ChartboostAdConfig {
    public ChartboostInterstitialConfig(JSONObject configJson) {
        super(configJson, "interstitial");
    }
}
