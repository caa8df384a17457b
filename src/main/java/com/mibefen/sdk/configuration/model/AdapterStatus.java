package com.mibefen.sdk.configuration.model;

/** Whether an integrated network adapter fits the versions the configuration supports. */
public enum AdapterStatus {
    COMPLETE,
    VERSION_MISMATCH
}
