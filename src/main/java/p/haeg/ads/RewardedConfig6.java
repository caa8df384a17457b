package p.haeg.ads;

import org.json.JSONObject;

/**
 * Config read from the "rewarded" section of the given JSON.
 */
public class RewardedConfig6 extends ConfigHolder {

    public RewardedConfig6(final JSONObject json) {
        super(json, "rewarded");
    }
}
