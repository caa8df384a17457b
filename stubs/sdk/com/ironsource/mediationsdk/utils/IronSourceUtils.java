// Stand-in for the ironSource SDK 7 (not served by any registry): only the members this project calls.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() {}

    public static String getSDKVersion() { return "7.2.1"; }
}
