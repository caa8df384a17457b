/*
 * Reads interstitial network settings from the "interstitial" section of the root JSON through
 * AdConfigBase.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class VungleInterstitialConfig extends AdConfigBase {

    public VungleInterstitialConfig(JSONObject rootJson) {
        super(rootJson, "interstitial");
    }

}
