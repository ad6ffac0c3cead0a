package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import j3.c_2;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingManager
        implements j3.g_2 {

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

        public String getBillingType() {
            switch (this) {
                case PremiumSubscription:
                    return BillingClient.SkuType.SUBS;
            }
            return BillingClient.SkuType.INAPP;
        }
    }

    protected ProductType productType;
    protected final AppCompatActivity activity;
    protected final BillingClient billingClient;
    protected int retryCount = 2;

    public BillingManager(AppCompatActivity activity, ProductType expectType) {
        this.activity = activity;
        this.productType = expectType;
        billingClient = BillingClient.e(activity)
                .c(this).b().a();
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.g().contains(productType.getProductId())) {
                setPremium(true);
            }

            if (!purchase.h()) {
                final String orderId = purchase.a();
                final String purchaseToken = purchase.d();
                final int quantity = purchase.e();
                if (productType == ProductType.Points1000) {
                    j3.d_2 consumeParams =
                            j3.d_2.b()
                                    .b(purchaseToken)
                                    .a();
                    billingClient.b(consumeParams, (billingResult, outToken) -> {
                        onConsumeResult(quantity, orderId, purchaseToken, billingResult, outToken);
                    });
                } else if (productType == ProductType.PremiumSubscription) {
                    j3.a_2 subscribeParams =
                            j3.a_2.b()
                                    .b(purchaseToken)
                                    .a();
                    billingClient.a(subscribeParams, billingResult -> {
                        onSubscribeResult(quantity, orderId, purchaseToken, billingResult);
                    });
                } else {
                    onPurchaseFinished();
                }
            } else {
                onPurchaseFinished();
            }
        } else {
            onPurchaseError("Purchase is incomplete");
        }

    }

    private void onConsumeResult(int quantity, String orderId, String purchaseToken, BillingResult billingResult, String outToken) {
        if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
            onPurchaseCompleted(quantity, orderId, purchaseToken);
            onPurchaseFinished();
        } else {
            onPurchaseError("");
        }
    }

    private void onSubscribeResult(int quantity, String orderId, String purchaseToken, BillingResult billingResult) {
        if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
            onPurchaseCompleted(quantity, orderId, purchaseToken);
            onPurchaseFinished();
        } else {
            onPurchaseError("Intermittent issues occurred, restart app if needed");
        }
    }

    private void onPurchasesQueried(BillingResult billingResult, List purchaseList) {
        if (billingResult.a() != BillingClient.BillingResponseCode.OK) {
            onPurchaseError("");
            return;
        } else if (purchaseList.size() == 0) {
            setPremium(false);
        } else {
            for (Object item : purchaseList) {
                Purchase purchase = (Purchase) item;
                if (purchase.g().contains(productType.getProductId())) {
                    if (productType == ProductType.Points1000) {
                        onPurchaseCompleted(purchase.e(), purchase.a(), purchase.d());
                    }
                    setPremium(true);
                }
            }
        }
        onPurchaseFinished();
    }

    private void queryOwnedPurchases() {
        billingClient.f(productType.getBillingType(), (billingResult, outList) -> {
            onPurchasesQueried(billingResult, outList);
        });
    }

    protected abstract void onPurchaseError(String error);


    @Override
    public void a(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.a() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // points purchase not consumed
           if (productType == ProductType.Points1000) {
               queryOwnedPurchases();
           } else {
               setPremium(true);
               onPurchaseFinished();
           }
        } else if (billingResult.a() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a() == BillingClient.BillingResponseCode.USER_CANCELED) {
            onPurchaseError("Purchase canceled");
        } else {
            onPurchaseError("Purchase failed");
        }
    }

    protected abstract void setPremium(boolean premium);

    public void querySkuDetails() {
        if (billingClient == null) {
            return;
        }

        billingClient.h(new c_2() {
            private void onSkuDetails(BillingResult billingResult,
                                         List skuDetailsList) {
                if (billingResult.a() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null
                        || skuDetailsList.size() <= 0) {
                    onPurchaseError("Sale items expired");
                    return;
                }

                for (Object detail : skuDetailsList) {
                    SkuDetails skuDetails = (SkuDetails) detail;
                    if (skuDetails.a()
                            .equals(productType.getProductId())) {
                        launchBillingFlow(skuDetails);
                        return;
                    }
                }

                onPurchaseError("Sale items not found");
            }

            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    List skuList = new ArrayList<> ();
                    skuList.add(productType.getProductId());

                    SkuDetailsParams.Builder paramsBuilder =
                            SkuDetailsParams.c();
                    paramsBuilder.b(skuList)
                            .c(productType.getBillingType());
                    billingClient.g(
                            paramsBuilder.a(), (billingResult1, skuDetailsList) -> {
                                onSkuDetails(billingResult1, skuDetailsList);
                            });
                } else {
                    onPurchaseError("Payment unsupported");
                }
            }

            @Override
            public void b() {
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

        billingClient.h(new c_2() {
            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    queryOwnedPurchases();
                } else {
                    onPurchaseError("");
                }
            }

            @Override
            public void b() {
                if (--retryCount > 0) {
                    restorePurchases();
                } else {
                    onPurchaseError("");
                }
            }
        });
    }


    protected void launchBillingFlow(SkuDetails skuDetails) {
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.b()
                    .b(skuDetails)
                    .a();
            int responseCode = billingClient.d(activity, billingFlowParams).a();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                onPurchaseError("Failed to begin purchase");
            }
        } else if (--retryCount > 0) {
            querySkuDetails();
        }
    }
}
