// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

/** The response of a placeholder load: one adapter, no mediation. */
public final class ResponseInfo {
    static final String ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    public static final ResponseInfo PLACEHOLDER = new ResponseInfo();

    private ResponseInfo() {}

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(new AdapterResponseInfo(ADAPTER));
    }

    public String getMediationAdapterClassName() { return ADAPTER; }

    public Bundle getResponseExtras() { return new Bundle(); }

    @Override
    public String toString() { return "ResponseInfo{adapter=" + ADAPTER + "}"; }
}
