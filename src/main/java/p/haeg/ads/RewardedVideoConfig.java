/*
 * Passes the JSON to ChartboostAdConfig with the fixed section key "rewarded".
 */
package p.haeg.ads;

import org.json.JSONObject;

public class RewardedVideoConfig extends ChartboostAdConfig {
    public RewardedVideoConfig(JSONObject json) {
        super(json, "rewarded");
    }
}
