// Stand-in for Google Mobile Ads SDK (not served by any registry): only the members this project calls.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers custom targeting, single strings or string lists, in a bundle that each built request
 * copies; setLocation and setGender ignore their arguments here, unlike the SDK, whose request
 * keeps both.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final int ERROR_CODE_MEDIATION_NO_FILL = 9;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Bundle customTargeting;

    protected AdRequest(Builder builder) {
        customTargeting = new Bundle(builder.customTargeting);
    }

    public Bundle getCustomTargeting() { return customTargeting; }

    public static class Builder {
        final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            if (values != null) customTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        public Builder setLocation(Location location) { return this; }

        public Builder setGender(int gender) { return this; }

        public AdRequest build() { return new AdRequest(this); }
    }
}
