package com.mibefen.sdk.engine;

/** The verdict on one ad. */
public enum AdStateResult {
    UNKNOWN,
    VERIFIED,
    BLOCKED
}
