/*
 * Runs the purchase or restore flow for one product through a BillingClient and reports outcomes
 * through abstract hooks that subclasses implement. querySkuDetails connects, looks up the details
 * for productType's id and launches the billing screen. The result comes back in
 * onPurchasesUpdated, which passes each purchase to handlePurchase. restorePurchases connects and
 * queries owned purchases instead. Points1000 purchases are consumed and PremiumSubscription
 * purchases acknowledged; only after the library confirms does onPurchaseCompleted run, followed
 * by onPurchaseFinished.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingManager
        implements PurchasesUpdatedListener {

    /**
     * Maps each product to its store id and billing type; Other reaches neither switch case and
     * gets the default returns.
     */
    public enum ProductType {
        Other, PremiumSubscription, Points1000;

        public String getProductId() {
            switch (this) {
                case PremiumSubscription:
                    return "ralvovel.ralvovel.premium";
                case Points1000:
                    return "ralvovel.ralvovel.points1000";
            }
            return "";
        }

        /**
         * Only PremiumSubscription is queried and bought as a subscription; every other constant,
         * Other included, uses the in-app type.
         */
        public String getBillingType() {
            switch (this) {
                case PremiumSubscription:
                    return BillingClient.SkuType.SUBS;
            }
            return BillingClient.SkuType.INAPP;
        }
    }

    /**
     * Decides which product id purchases are matched against and which branch handlePurchase
     * takes; the subclasses also check it before their hooks act.
     */
    protected ProductType productType;
    protected final AppCompatActivity activity;
    protected final BillingClient billingClient;
    /**
     * Decremented before each test, so the starting value of 2 allows one retry: 2 becomes 1 and
     * retries, then 1 becomes 0 and gives up. The purchase flow, the restore flow and
     * launchBillingFlow all draw on this one counter, and no method here resets it.
     */
    protected int retryCount = 2;

    /**
     * Registers this instance as the purchases-updated listener, so every purchase result for this
     * client comes back through onPurchasesUpdated.
     */
    public BillingManager(AppCompatActivity activity, ProductType expectType) {
        this.activity = activity;
        this.productType = expectType;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this).enablePendingPurchases().build();
    }

    /**
     * A purchase not yet in the PURCHASED state, such as a pending one, is reported as an error.
     * Otherwise premium is set when the purchase contains this product's id. An unacknowledged
     * purchase is then consumed or acknowledged according to productType, and completion is
     * reported only from that asynchronous callback.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.getSkus().contains(productType.getProductId())) {
                setPremium(true);
            }

            // An already acknowledged purchase skips onPurchaseCompleted and only finishes.
            if (!purchase.isAcknowledged()) {
                final String orderId = purchase.getOrderId();
                final String purchaseToken = purchase.getPurchaseToken();
                final int quantity = purchase.getQuantity();
                // Consuming makes the points product purchasable again. The quantity, order id and
                // token are captured first so the asynchronous callback can pass them on.
                if (productType == ProductType.Points1000) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                        onConsumeResult(quantity, orderId, purchaseToken, billingResult, outToken);
                    });
                } else if (productType == ProductType.PremiumSubscription) {
                    AcknowledgePurchaseParams subscribeParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    billingClient.acknowledgePurchase(subscribeParams, billingResult -> {
                        onSubscribeResult(quantity, orderId, purchaseToken, billingResult);
                    });
                } else {
                    // Other products have no consume or acknowledge step, so they finish without
                    // onPurchaseCompleted.
                    onPurchaseFinished();
                }
            } else {
                onPurchaseFinished();
            }
        } else {
            onPurchaseError("Purchase is incomplete");
        }

    }

    /**
     * Completion is reported only when consumption succeeds; a failure raises an error with an
     * empty message and skips onPurchaseFinished.
     */
    private void onConsumeResult(int quantity, String orderId, String purchaseToken, BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchaseCompleted(quantity, orderId, purchaseToken);
            onPurchaseFinished();
        } else {
            onPurchaseError("");
        }
    }

    private void onSubscribeResult(int quantity, String orderId, String purchaseToken, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchaseCompleted(quantity, orderId, purchaseToken);
            onPurchaseFinished();
        } else {
            onPurchaseError("Intermittent issues occurred, restart app if needed");
        }
    }

    /**
     * A failed query reports an error and returns without finishing. An empty list clears premium.
     * In a non-empty list, each purchase containing the product id sets premium, and for
     * Points1000 it is also reported completed with its own quantity, order id and token.
     * Non-matching purchases change nothing, and onPurchaseFinished runs once after the loop.
     */
    private void onPurchasesQueried(BillingResult billingResult, List purchaseList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            onPurchaseError("");
            return;
        } else if (purchaseList.size() == 0) {
            setPremium(false);
        } else {
            for (Object item : purchaseList) {
                Purchase purchase = (Purchase) item;
                if (purchase.getSkus().contains(productType.getProductId())) {
                    if (productType == ProductType.Points1000) {
                        onPurchaseCompleted(purchase.getQuantity(), purchase.getOrderId(), purchase.getPurchaseToken());
                    }
                    setPremium(true);
                }
            }
        }
        onPurchaseFinished();
    }

    /**
     * Needs a connected client: restorePurchases calls it after setup succeeds, and
     * onPurchasesUpdated calls it while the purchase flow's connection is still open.
     */
    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(productType.getBillingType(), (billingResult, outList) -> {
            onPurchasesQueried(billingResult, outList);
        });
    }

    protected abstract void onPurchaseError(String error);


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // For Points1000, owned purchases are queried again, and onPurchasesQueried reports each
        // matching one as completed. Any other product is treated as already held, so premium is
        // set and the flow finishes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // points purchase not consumed
           if (productType == ProductType.Points1000) {
               queryOwnedPurchases();
           } else {
               setPremium(true);
               onPurchaseFinished();
           }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            onPurchaseError("Purchase canceled");
        } else {
            onPurchaseError("Purchase failed");
        }
    }

    protected abstract void setPremium(boolean premium);

    /**
     * Starts a purchase: connect, query the details of the single product id, then launch the
     * billing screen for the matching entry. A disconnect runs the whole method again while
     * retryCount allows.
     */
    public void querySkuDetails() {
        if (billingClient == null) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            private void onSkuDetails(BillingResult billingResult,
                                         List skuDetailsList) {
                // An error response, a null list or an empty list ends the flow. Otherwise only
                // the first entry whose sku exactly equals the product id launches billing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null
                        || skuDetailsList.size() <= 0) {
                    onPurchaseError("Sale items expired");
                    return;
                }

                for (Object detail : skuDetailsList) {
                    SkuDetails skuDetails = (SkuDetails) detail;
                    if (skuDetails.getSku()
                            .equals(productType.getProductId())) {
                        launchBillingFlow(skuDetails);
                        return;
                    }
                }

                onPurchaseError("Sale items not found");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List skuList = new ArrayList<> ();
                    skuList.add(productType.getProductId());

                    SkuDetailsParams.Builder paramsBuilder =
                            SkuDetailsParams.newBuilder();
                    paramsBuilder.setSkusList(skuList)
                            .setType(productType.getBillingType());
                    billingClient.querySkuDetailsAsync(
                            paramsBuilder.build(), (billingResult1, skuDetailsList) -> {
                                onSkuDetails(billingResult1, skuDetailsList);
                            });
                } else {
                    onPurchaseError("Payment unsupported");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Starting from 2, this allows one reconnection attempt.
                if (--retryCount > 0) {
                    querySkuDetails();
                } else {
                    onPurchaseError("Network connection interrupted");
                }
            }
        });
    }

    protected abstract void onPurchaseCompleted(int quantity, String orderId, String purchaseToken);

    protected abstract void onPurchaseFinished();

    // initiate the restoring
    public void restorePurchases() {
        if (billingClient == null) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryOwnedPurchases();
                } else {
                    onPurchaseError("");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (--retryCount > 0) {
                    restorePurchases();
                } else {
                    onPurchaseError("");
                }
            }
        });
    }


    /**
     * The purchase result arrives later through onPurchasesUpdated, so only a failure to open the
     * billing screen is reported here. Null details run querySkuDetails again while retries
     * remain.
     */
    protected void launchBillingFlow(SkuDetails skuDetails) {
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                onPurchaseError("Failed to begin purchase");
            }
        } else if (--retryCount > 0) {
            querySkuDetails();
        }
    }
}
