/*
 * Ad config that BaseAdConfig builds from the root JSON under the key "rewarded".
 */
package p.haeg.ads;

import org.json.JSONObject;

public class UnityRewardedConfig extends BaseAdConfig {
    public UnityRewardedConfig(JSONObject root) {
        super(root, "rewarded");
    }
}
