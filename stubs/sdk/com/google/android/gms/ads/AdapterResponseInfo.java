// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdapterResponseInfo {
    private final String adapterClassName;

    AdapterResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public AdError getAdError() { return null; }

    public String getAdapterClassName() { return adapterClassName; }

    public Bundle getCredentials() { return new Bundle(); }
}
