/*
 * Hears from initialize: onSuccess after a successful sync round, onFailure with the reason
 * otherwise.
 */
package com.mibefen.sdk.engine.listeners;

import com.mibefen.sdk.engine.InitializationFailureReason;

public interface OnMibeFenInitializationCompleteListener {
    void onSuccess();

    void onFailure(InitializationFailureReason reason);
}
