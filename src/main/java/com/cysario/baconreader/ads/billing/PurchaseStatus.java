/*
 * Maps purchase-state integers to named constants for logging.
 */
package com.cysario.baconreader.ads.billing;

import java.util.HashMap;

public enum PurchaseStatus {
    UNSPECIFIED_STATE(0),
    PURCHASED(1),
    PENDING(2);

    private static HashMap map = new HashMap<>();
    private int value;
    PurchaseStatus(int value) { this.value = value; }
    /**
     * Returns null for unmapped values, for example 3.
     */
    public static PurchaseStatus valueOf(int billingResponseCode) { return (PurchaseStatus)map.get(billingResponseCode); }
    public int getValue() { return value; }

    static {
        for (PurchaseStatus billingStatus : PurchaseStatus.values()) {
            map.put(billingStatus.value, billingStatus);
        }
    }
}
