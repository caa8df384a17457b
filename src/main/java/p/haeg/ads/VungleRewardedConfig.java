/*
 * Passes the JSON to AdConfigBase with the fixed section key "rewarded".
 */
package p.haeg.ads;

import org.json.JSONObject;

public class VungleRewardedConfig extends AdConfigBase {

    public VungleRewardedConfig(final JSONObject jsonObject) {
        super(jsonObject, "rewarded");
    }

}
