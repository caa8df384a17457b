// Stand-in for Firebase Remote Config (not served by any registry): only the members this project calls.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {}

    public static final class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) { return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(); }
    }
}
