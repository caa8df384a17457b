/*
 * Reasons passed to the initialization listener's onFailure, each with a readable message.
 * MibeFen.initialize reports a missing API key and a configuration sync that stopped.
 */
package com.mibefen.sdk.engine;

/** Why MibeFen.initialize failed. */
public enum InitializationFailureReason {
    ALREADY_INITIALIZED("The SDK is already initialized"),
    /**
     * Raised when the configuration is null or its key is null or empty.
     */
    MISSING_API_KEY("No API key was given"),
    CONFIGURATION_SYNC_FAILED("The SDK configuration could not be fetched from the server");

    private final String readableHumanReason;

    InitializationFailureReason(String readableHumanReason) {
        this.readableHumanReason = readableHumanReason;
    }

    public String getReadableHumanReason() {
        return readableHumanReason;
    }
}
