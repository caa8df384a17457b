/*
 * Mediation config for the "rewarded" section of the root JSON; the base class does all parsing.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class RewardedConfig extends MediationConfig {

	public RewardedConfig(JSONObject rootJson) {
		super(rootJson, "rewarded");
	}

}
