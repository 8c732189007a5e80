/*
 * Wraps the billing client to sell one-time in-app products and unlock them locally through
 * UserSession. The constructor starts a silent connection. purchase() reuses or reopens that
 * connection, queries the product's details, and launches the purchase flow with the first result,
 * remembering the product id. The library then reports the outcome to onPurchasesUpdated. There
 * each PURCHASED item is granted and acknowledged, the callback stored by purchaseWithCallback is
 * run, and both pending fields are cleared. The connected flag is shared between the connection
 * listener and later calls, so startConnection runs only while no successful setup is recorded.
 */
package app.media;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.rennonix.dating.R;

import app.loader.UserSession;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener  {
    private final Context context;
    private final BillingClient billingClient;
    /**
     * Set just before the purchase flow is launched. It is read only for an ITEM_ALREADY_OWNED
     * result, which grants this id, and it is cleared after every purchase update.
     */
    private String pendingProductId;
    /**
     * Stored by purchaseWithCallback before connecting. It runs after an OK update with a non-null
     * list or after ITEM_ALREADY_OWNED, and it is cleared after every update whatever the response
     * code.
     */
    private Runnable pendingCallback;
    /**
     * True only after a setup answered OK, and reset when the service disconnects; while true,
     * connect runs the callback at once instead of calling startConnection.
     */
    private boolean connected;

    public BillingManager(Context context) {
        this.context = context;
        // Registering this object as the listener routes every purchase result to
        // onPurchasesUpdated. Pending purchases are enabled, but only PURCHASED ones are granted
        // below.
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Passing false means a failed first connection shows no toast; no callback is given, so
        // nothing else runs.
        connect(false, null);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only purchases not yet acknowledged are sent; the result goes to onAcknowledged.
        if (!purchase.isAcknowledged() && billingClient != null) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingManager::onAcknowledged);
        }
    }

    /**
     * makePurchase decides whether failures show an error toast. When already connected the
     * callback runs synchronously. Otherwise it runs only after a setup that answers OK, and never
     * after a failed setup.
     */
    private void connect(boolean makePurchase, Runnable callback) {
        if (billingClient == null) {
            if (makePurchase) {
                Toasts.showError(context, context.getString(R.string.cant_connect_billing));
            }
            return;
        }
        if (connected) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result is handled on the main executor, so the connected flag, the
                // callback and any toast are all handled on the main thread.
                ContextCompat.getMainExecutor(context).execute(() -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connected = true;
                        if (callback != null) {
                            callback.run();
                        }
                    } else {
                        if (makePurchase) {
                            Toasts.showError(context, context.getString(R.string.billing_setup_failed));
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                connected = false;
            }
        });
    }

    /**
     * Completion target for acknowledgePurchase; it does nothing with the result.
     */
    private static void onAcknowledged(BillingResult billingResult) {}

    private void grantProduct(String productId) {
        // Maps a product id to its local unlock. Ids other than these two grant nothing, and they
        // must match the strings given to purchase, such as disable_ads in disableAds.
        switch (productId) {
            case "disable_ads":
                UserSession.disableAds();
                break;

            case "unlock_income_requests":
                UserSession.unlockIncomeRequests();
                break;
        }
    }

    /**
     * Runs as the product-details response. A non-OK code, a null list or an empty list shows the
     * failure toast; otherwise only the first detail is used.
     */
    private void launchPurchaseFlow(String productId, Activity mActivity, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null
                && !skuDetailsList.isEmpty()) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .build();

            // The id is remembered before the flow starts so an ITEM_ALREADY_OWNED result can
            // still grant it.
            pendingProductId = productId;
            billingClient.launchBillingFlow(mActivity, billingFlowParams);
        } else {
            showPurchaseFailed();
        }
    }

    private void querySkuAndBuy(Activity mActivity, String productId) {
        // A null client or activity ends in the failure toast without querying.
        if (billingClient == null || mActivity == null) {
            showPurchaseFailed();
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // skuList to querySkuDetails.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Queries a single INAPP product and hands the response straight to launchPurchaseFlow.
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> launchPurchaseFlow(productId, mActivity, billingResult, skuDetailsList));
    }

    private void showPurchaseFailed() {
        final String message = context.getString(R.string.purchase_failed);
        Toasts.showError(context, message);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        // Only OK and ITEM_ALREADY_OWNED act. Any other code, such as a cancelled flow, falls
        // through to the clearing below.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Process the result.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Only the first product id of each purchase is granted.
                            grantProduct(purchase.getSkus().get(0));
                            acknowledgePurchase(purchase);
                        }
                    }
                    // Runs once after the loop, and only when the list was non-null.
                    if (pendingCallback != null) {
                        pendingCallback.run();
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (pendingProductId != null) {
                    grantProduct(pendingProductId);
                }
                if (pendingCallback != null) {
                    pendingCallback.run();
                }
                break;
        }
        // Clearing both fields after every response means the next purchase starts without stale
        // state.
        pendingCallback = null;
        pendingProductId = null;
    }

    public void purchase(String productId, Activity activity) {
        // makePurchase is true, so connection failures show a toast, and the details query starts
        // only once the client is connected.
        connect(true, () -> querySkuAndBuy(activity, productId));
    }

    public void purchaseWithCallback(String productId, Runnable callback, Activity activity) {
        // The callback is stored before connecting, so a second call replaces an earlier callback
        // that has not run yet.
        pendingCallback = callback;
        purchase(productId, activity);
    }

    public void disableAds(Activity activity) {
        purchase("disable_ads", activity);
    }

    public static class Options {

    }

}
