/*
 * Mediation settings read from the "native" entry of the root JSON.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class NativeMediationConfig extends MediationConfig {
    public NativeMediationConfig(JSONObject root) {
        super(root, "native");
    }
}
