package com.cysario.baconreader.ads.billing;

import java.util.HashMap;

/**
 * Names of the Play Billing response codes, for the billing log lines. valueOf(int) gives null for
 * an unknown code.
 */
public enum BillingStatus {
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8);

    private static HashMap<Integer, BillingStatus> map = new HashMap<>();
    private int value;
    BillingStatus(int value) { this.value = value; }
    public static BillingStatus valueOf(int billingResponseCode) { return map.get(billingResponseCode); }
    public int getValue() { return value; }

    static {
        for (BillingStatus billingStatus : BillingStatus.values()) {
            map.put(billingStatus.value, billingStatus);
        }
    }
}
