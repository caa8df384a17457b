// Stand-in for Amazon APS (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static final AdRegistration instance = new AdRegistration();

    private AdRegistration() {}

    /** The APS (DTB) start-up call. */
    public static AdRegistration getInstance(String appKey, Context context) { return instance; }
}
