package p.haeg.ads;

import org.json.JSONObject;

public class BannerAdConfig2 extends MediationConfig {
    /**
     * Mediation config read from under the "banner" key.
     */
    public BannerAdConfig2(JSONObject json) {
        super(json, "banner");
    }
}
