// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

public final class VersionInfo {
    @Override
    public String toString() { return "21.3.0"; }
}
