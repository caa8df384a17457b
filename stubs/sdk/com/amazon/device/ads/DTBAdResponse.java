// Stand-in for the Amazon Publisher Services (DTB) SDK (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DTBAdResponse {
    private final String slotUuid;

    DTBAdResponse(String slotUuid) {
        this.slotUuid = slotUuid;
    }

    /** A placeholder bid: the slot only. */
    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return Collections.singletonMap("amznslots", Collections.singletonList(slotUuid));
    }
}
