/*
 * Banner configuration: hands the JSON to ConfigHolder under the "banner" tag.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class BannerConfig extends ConfigHolder {

    public BannerConfig(JSONObject config) {
        super(config, "banner");
    }
}
