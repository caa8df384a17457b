package com.mibefen.sdk.engine;

/** Why an ad was blocked; a blocking rule carries the code after '#' in its version ("1.4.2#7"). */
public enum AdBlockReason {
    UNKNOWN(0),
    MALWARE(1),
    AUTO_REDIRECT(2),
    PHISHING(3),
    SCAM(4),
    INAPPROPRIATE(5),
    HEAVY_AD(6),
    BLOCKED_DOMAIN(7),
    BLOCKED_ADVERTISER(8);

    private final int code;

    AdBlockReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static AdBlockReason valueOf(int code) {
        for (AdBlockReason reason : values()) {
            if (reason.code == code) return reason;
        }
        return UNKNOWN;
    }
}
