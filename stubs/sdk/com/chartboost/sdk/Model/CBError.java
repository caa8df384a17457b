// Stand-in for the Chartboost SDK 8 (not served by any registry): only the members this project calls.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {}

    public enum CBImpressionError { INTERNAL, NO_AD_FOUND }

    public enum CBClickError { INTERNAL }
}
