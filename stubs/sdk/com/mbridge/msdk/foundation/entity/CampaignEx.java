// Stand-in for the Mintegral SDK (not served by any registry): only the members this project calls.
package com.mbridge.msdk.foundation.entity;

/** No campaign is ever loaded here: all fields are empty. */
public class CampaignEx {
    public String getId() { return null; }

    public String getCampaignUnitId() { return null; }

    public String getRequestId() { return null; }

    public String getPlacementId() { return null; }

    public String getAdHtml() { return null; }

    public long getCreativeId() { return 0L; }
}
