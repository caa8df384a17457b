/*
 * Wraps the Play Billing client to sell one in-app product and report ownership to a
 * PurchaseStateListener. The constructor connects at once; on a successful setup the client
 * fetches the product details, checks existing purchases and, if a purchase was pending, launches
 * the billing flow. Purchase results come back through onPurchasesUpdated, which acknowledges new
 * purchases through handlePurchase; onAcknowledgePurchaseResponse then reports again. The
 * connection and product-detail flags are shared state: initPurchaseFlow reads them to decide
 * whether to launch now or reconnect first, and they are set only from the client callbacks.
 */
package com.cysario.baconreader.ads.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private Context mContext;
    private static final String BR_SKU_TYPE = "inapp";
    private static final String BR_SKU_NAME = "baconreaderpro";
    private static final String BR_PRODUCT_TYPE = "baconreaderpro";
    private static final String TAG = "BillingManager";
    private BillingClient mBillingClient;
    private ProductDetails productDetails;
    /**
     * Both flags start false and are set only from client callbacks. A failed purchase update can
     * clear the connection flag, but nothing here clears the product flag once it is set.
     */
    private boolean isBillingClientConnected = false, isProductDetailAvailable = false;
    private PurchaseStateListener mPurchaseStateListener;

    public BillingManager(Context context) {
        mContext = context;
        // Connects without launching a purchase; product details and purchase history are fetched
        // once setup reports OK.
        startBillingClientConnection(context, false);
    }

    /**
     * Each call builds a fresh client and replaces mBillingClient, so a reconnect drops the old
     * instance. When startPurchase is true, the setup callback launches the flow on the same
     * context.
     */
    private void startBillingClientConnection(Context context, boolean startPurchase) {
        try {
            mBillingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Timber.tag(TAG).i("BillingSetupFinished: %s", BillingStatus.valueOf(billingResult.getResponseCode()));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        isBillingClientConnected = true;
                        // Details fetched by an earlier connection are kept, so a reconnect
                        // started from initPurchaseFlow does not query them again.
                        if (productDetails == null)
                            queryProductDetailsAsync(mBillingClient);
                        getPurchaseHistory();

                        // The context must be an Activity here; initPurchaseFlow is the only
                        // caller that passes true, and it passes its activity.
                        if (startPurchase)
                            initPurchaseFlow((Activity) context);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Timber.tag(TAG).w("onBillingServiceDisconnected()");
                    // Clearing the flag makes the next initPurchaseFlow rebuild the client instead
                    // of launching on a dead connection.
                    isBillingClientConnected = false;
                }
            });
        } catch (Exception e) {
            Timber.tag(TAG).e("Error while connecting to Billing Client: %s", e.getMessage());
        }
    }

    /**
     * Asks for the single product BR_PRODUCT_TYPE with type BR_SKU_TYPE. The result arrives
     * asynchronously and is cached by handleProductDetails; a non-OK code leaves productDetails
     * null.
     */
    private void queryProductDetailsAsync(BillingClient client) {
        try {
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(BR_PRODUCT_TYPE).setProductType(BR_SKU_TYPE)
                .build())).build(), (billingResult, list) -> {
                    int responseCode = billingResult.getResponseCode();
                    Timber.tag(TAG).d("SkuDetails query response code: %s", BillingStatus.valueOf(responseCode));
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        handleProductDetails(list);
                    } else {
                        Timber.tag(TAG).d("No SkuDetails available");
                    }
            });
        } catch (Exception e) {
            Timber.tag(TAG).e("Exception while querying SKU details: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list changes nothing. A matching id (case-insensitive) is cached, the
     * availability flag is set, and the listener gets a fixed info string, but only if a listener
     * is already attached.
     */
    private void handleProductDetails(List<ProductDetails> detailsList) {
        if (detailsList == null || detailsList.isEmpty()) return;
        for (ProductDetails details : detailsList) {
            if (details.getProductId().equalsIgnoreCase(BR_PRODUCT_TYPE)) {
                isProductDetailAvailable = true;
                productDetails = details;
                if (mPurchaseStateListener != null && mContext != null)
                    mPurchaseStateListener.onPurchaseInfo(mContext, "My information");
            } else {
                Timber.tag(TAG).d("Product details not found");
            }
        }
    }

    /**
     * With no cached details this returns silently. If disconnected, it reconnects with
     * startPurchase true, and the setup callback calls this method again once the client reports
     * OK.
     */
    void initPurchaseFlow(Activity activity) {
        if (productDetails == null || !isProductDetailAvailable)
            return;

        if (isBillingClientConnected) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList).build();
            mBillingClient.launchBillingFlow(activity, billingFlowParams);
        } else {
            startBillingClientConnection(activity, true);
        }
    }

    /**
     * Reads mBillingClient, so it must run after a client has been built. Only the first product
     * id of each purchase is compared, ignoring case. Only a PURCHASED match reports true; errors,
     * empty results and other states report nothing.
     */
    public void getPurchaseHistory() {
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BR_SKU_TYPE).build(), (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getProducts().get(0).equalsIgnoreCase(BR_SKU_NAME)) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        Log.d(TAG, "Purchase Status : PURCHASED");
                                        if(mPurchaseStateListener != null)
                                            mPurchaseStateListener.onPurchaseUpdate(mContext, true);
                                    } else {
                                        Log.d(TAG, "Purchase Status : NOT-PURCHASED");
                                    }
                                } else {
                                    Log.d(TAG, "No Purchase Info available for: " + BR_SKU_NAME);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * OK with purchases goes to handlePurchase. ITEM_ALREADY_OWNED reports true. Any other case
     * reports false and marks the client disconnected.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated() response: " + BillingStatus.valueOf(responseCode));
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // This comparison is case-sensitive, unlike the one in getPurchaseHistory.
                if (purchase.getProducts().get(0).equals(BR_SKU_NAME)) {
                    handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if(mPurchaseStateListener != null) {
                mPurchaseStateListener.onPurchaseUpdate(mContext, true);
            }
        } else {
            // For example, a user cancel, or OK with a null list, lands here; the next
            // initPurchaseFlow will then build a new client.
            isBillingClientConnected = false;
            if(mPurchaseStateListener != null) {
                mPurchaseStateListener.onPurchaseUpdate(mContext, false);
            }
        }
    }

    /**
     * Only OK results report, so a successful acknowledgment sends a second true after the one
     * already sent by handlePurchase.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(mPurchaseStateListener != null) {
                mPurchaseStateListener.onPurchaseUpdate(mContext, true);
            }
        }
    }

    /**
     * Pending or unspecified purchases report nothing. A purchased item reports true immediately,
     * and if it is unacknowledged it is also acknowledged, with the answer going to
     * onAcknowledgePurchaseResponse.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "Purchase state: " + PurchaseStatus.valueOf(purchase.getPurchaseState()));
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
            if(mPurchaseStateListener != null) {
                mPurchaseStateListener.onPurchaseUpdate(mContext, true);
            }
        }
    }

    private SkuDetailsParams getSkuDetailsParams() {
        return SkuDetailsParams.newBuilder()
                .setSkusList(getSkuList()).setType(BR_SKU_TYPE).build();
    }

    private List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BR_SKU_NAME);
        return skuList;
    }


    public boolean isBillingClientConnected() {
        return isBillingClientConnected;
    }

    public boolean isSkuAvailable() {
        return isProductDetailAvailable;
    }

    /**
     * PurchaseHandler attaches itself right after construction, while setup is already underway.
     * Callbacks that arrive before this are skipped by the null checks.
     */
    void setPurchaseStateListener(final PurchaseStateListener purchaseStateListener) {
        mPurchaseStateListener = purchaseStateListener;
    }

    /**
     * The null check covers the case where the client builder threw in
     * startBillingClientConnection.
     */
    public void endBillingConnection() {
        if (mBillingClient!= null) {
            mBillingClient.endConnection();
        }
    }
}
