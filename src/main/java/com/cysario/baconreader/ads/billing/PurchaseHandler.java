/*
 * Process-wide singleton that owns the BillingManager and turns its callbacks into a stored pro
 * flag. Each purchase update persists the flag, ends the billing connection, informs the waiting
 * PurchaseActivity and then the optional callback. initBillingClient must run before
 * startPurchasing, or no flow starts.
 */
package com.cysario.baconreader.ads.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cysario.baconreader.utils.Distribution;
import com.cysario.baconreader.utils.KeyValueStore;

public class PurchaseHandler implements PurchaseStateListener {
    private static final String TAG = "PurchaseHandler";
    private static final String BR_IAP = "isIAP";
    public static final String BR_SKU = "br_sku";
    private PurchaseActivity mPurchaseActivity;
    private static PurchaseHandler mPurchaseHandler;
    private BillingManager mBillingManager;
    private PurchaseCallback mPurchaseCallback;

    private static final boolean isPro = false;
    /**
     * Static so that isPro reflects the latest update; it is seeded from storage when the
     * singleton is created.
     */
    private static boolean isInAppPurchased;

    @Override
    public void onPurchaseUpdate(Context context, boolean isInAppPurchased) {
        Log.d(TAG, "onPurchaseUpdate: " + isInAppPurchased);
        KeyValueStore.getInstance(context).putBoolean(BR_IAP, isInAppPurchased);
        PurchaseHandler.isInAppPurchased = isInAppPurchased;
        // Runs before the callback, so the activity has already been updated or finished when the
        // callback sees the value.
        finishPurchaseFlow();
        if (mPurchaseCallback != null)
            mPurchaseCallback.onPurchaseUpdate(isInAppPurchased);
    }

    @Override
    public void onPurchaseInfo(Context context, String info) {
        KeyValueStore.getInstance(context).putString(BR_SKU, info);
    }

    private PurchaseHandler(Context context) {
        // Reading the stored flag lets a purchase survive restarts; it defaults to false when
        // nothing is stored.
        isInAppPurchased = KeyValueStore.getInstance(context).getBoolean(BR_IAP, false);
    }

    public static PurchaseHandler getInstance(Context context) {
        // The context from the first call is the one used to read storage; later contexts are
        // ignored.
        if (mPurchaseHandler == null)
            mPurchaseHandler = new PurchaseHandler(context);
        return mPurchaseHandler;
    }

    public void startPurchasing(Activity activity) {
        // The cast requires a PurchaseActivity. If no manager exists, nothing starts and
        // updateOnPurchase is never called.
        mPurchaseActivity = (PurchaseActivity) activity;
        if (mBillingManager != null)
            mBillingManager.initPurchaseFlow(activity);
    }

    public void initBillingClient(Context context) {
        // Off Google distribution, or without Play services, no manager is created.
        if (!isBillingSupported()) return;
        mBillingManager = new BillingManager(context);
        mBillingManager.setPurchaseStateListener(this);
    }

    public boolean isPro() {
        return isPro || isInAppPurchased;
    }

    private void finishPurchaseFlow() {
        if (mBillingManager != null)
            mBillingManager.endBillingConnection();
        if (mPurchaseActivity != null) {
            mPurchaseActivity.updateOnPurchase(isInAppPurchased);
            mPurchaseActivity = null;
        }
    }

    private boolean isBillingSupported() {
        return (Distribution.isGoogle() && Distribution.isGooglePlayServicesEnabled());
    }

    public void setPurchaseCallback(final PurchaseCallback purchaseCallback) {
        mPurchaseCallback = purchaseCallback;
    }

    public interface PurchaseCallback {
        void onPurchaseUpdate(boolean isInAppPurchased);
    }
}
