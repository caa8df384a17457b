package p.haeg.ads;

import org.json.JSONObject;

public class NativeAdapter extends ConfigHolder {

    /**
     * Passes the key "native" to ConfigHolder together with the JSON.
     */
    public NativeAdapter(JSONObject jsonObject) {
        super(jsonObject, "native");
    }

}
