package p.haeg.ads;

import org.json.JSONObject;

/**
 * Reads the "rewarded" block of the given config.
 */
public class RewardedConfig5 extends AdConfigBase {

    public RewardedConfig5(final JSONObject jsonObject) {
        super(jsonObject, "rewarded");
    }

}
