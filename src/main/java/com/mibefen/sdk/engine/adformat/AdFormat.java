package com.mibefen.sdk.engine.adformat;

/** The ad formats the SDK verifies; the id is sent in reports. */
public enum AdFormat {
    BANNER(1),
    INTERSTITIAL(2),
    REWARDED(3),
    NATIVE(4);

    private final int id;

    AdFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
