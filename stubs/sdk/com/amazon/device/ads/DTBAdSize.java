// Stand-in for the Amazon Publisher Services (DTB) SDK (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

public final class DTBAdSize {
    final String slotUuid;

    public DTBAdSize(int width, int height, String slotUuid) {
        this.slotUuid = slotUuid;
    }
}
