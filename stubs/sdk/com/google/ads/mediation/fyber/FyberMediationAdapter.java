// Stand-in for the Google Mobile Ads mediation adapters (not served by any registry): only the members this project calls.
package com.google.ads.mediation.fyber;

public final class FyberMediationAdapter {
}
