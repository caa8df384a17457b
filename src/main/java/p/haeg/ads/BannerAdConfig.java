/*
 * Builds a configuration by passing the "banner" section key to FyberAdConfig.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class BannerAdConfig extends FyberAdConfig {

    public BannerAdConfig(JSONObject config) {
        super(config, "banner");
    }

}
