/*
 * Configuration holder built from JSON, passing ConfigHolder the fixed key "native".
 */
package p.haeg.ads;

import org.json.JSONObject;

public class InMobiNativeConfig extends ConfigHolder {

    public InMobiNativeConfig(JSONObject jsonObject) {
        super(jsonObject, "native");
    }

}
