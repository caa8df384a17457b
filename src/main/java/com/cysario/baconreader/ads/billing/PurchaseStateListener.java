/*
 * Callback pair that BillingManager uses to report ownership and product information.
 */
package com.cysario.baconreader.ads.billing;

import android.content.Context;

public interface PurchaseStateListener {
    void onPurchaseUpdate(final Context context, final boolean b);
    void onPurchaseInfo(final Context context, final String info);
}
