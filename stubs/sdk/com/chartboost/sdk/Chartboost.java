// Stand-in for the Chartboost SDK 8 (not served by any registry): only the members this project calls.
package com.chartboost.sdk;

public final class Chartboost {
    private static ChartboostDelegate delegate;

    private Chartboost() {}

    public static void setDelegate(ChartboostDelegate delegate) { Chartboost.delegate = delegate; }

    public static ChartboostDelegate getDelegate() { return delegate; }

    public static String getSDKVersion() { return "8.4.3"; }
}
