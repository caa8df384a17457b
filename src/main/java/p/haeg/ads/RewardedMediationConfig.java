package p.haeg.ads;

import org.json.JSONObject;

/**
 * Rewarded settings taken from the "rewarded" member via BaseAdConfig.
 */
public class RewardedMediationConfig extends BaseAdConfig {
    public RewardedMediationConfig(JSONObject root) {
        super(root, "rewarded");
    }
}
