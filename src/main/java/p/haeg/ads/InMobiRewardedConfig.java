/*
 * Passes the JSON to the parent holder with the fixed key "rewarded".
 */
package p.haeg.ads;

import org.json.JSONObject;

public class InMobiRewardedConfig extends ConfigHolder {

    public InMobiRewardedConfig(final JSONObject json) {
        super(json, "rewarded");
    }
}
