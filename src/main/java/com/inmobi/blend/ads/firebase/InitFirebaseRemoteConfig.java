/*
 * Looks up a remote value by parameter name and returns it as the requested type.
 */
package com.inmobi.blend.ads.firebase;

import androidx.annotation.NonNull;

public interface InitFirebaseRemoteConfig {
    <T> T getValue(@NonNull String testParam, @NonNull Class<T> c);
}
