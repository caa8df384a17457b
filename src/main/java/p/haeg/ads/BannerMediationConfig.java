/*
 * Banner-specific mediation config that passes the "banner" key to the parent constructor.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class BannerMediationConfig extends MediationConfig {
    public BannerMediationConfig(JSONObject json) {
        super(json, "banner");
    }
}
