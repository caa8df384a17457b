// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads;

import org.json.JSONObject;

public final class AdMetaInfo {
    private final String creativeId;

    AdMetaInfo(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeID() { return creativeId; }

    public JSONObject getBidInfo() { return new JSONObject(); }
}
