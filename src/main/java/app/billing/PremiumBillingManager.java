/*
 * Handles the premium subscription. setPremium stores the paid-user flag in UserPrefs and notifies
 * ListenerHub, and onPurchaseCompleted sends an AccountUpgrade task with the order id and token.
 * Results go to the PremiumDialog attached to the activity when it is showing; otherwise non-empty
 * errors become channel messages. Every hook acts only when productType is PremiumSubscription,
 * and the error and finish hooks both end the billing connection.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import co.ralvovel.ralvovel.ui.more.subscriber.PremiumDialog;

import app.cache.ListenerHub;
import app.network.AccountUpgrade;
import app.settings.UserPrefs;

// subscribe to premium
public class PremiumBillingManager extends BillingManager {

    public PremiumBillingManager(AppCompatActivity activity, ProductType type) {
        super(activity, type);
    }

    @Override
    protected void setPremium(boolean enable) {
        if (productType == ProductType.PremiumSubscription) {
            UserPrefs.getInstance().cache.setPaidUser(enable);
            ListenerHub.doneRun();
        }
    }

    @Override
    protected void onPurchaseCompleted(int quantity, String orderId, String purchaseToken) {
        if (productType == ProductType.PremiumSubscription) {
            AccountUpgrade task = new AccountUpgrade(orderId, purchaseToken);
            task.setListener(null);
            task.send();
        }
    }

    @Override
    protected void onPurchaseError(String error) {
        // A dialog found by its tag but no longer showing its window counts as absent, so the
        // error becomes a channel message. A showing dialog receives the message even when it is
        // empty.
        if (productType == ProductType.PremiumSubscription) {
            PremiumDialog dialog = (PremiumDialog) activity.
                    getSupportFragmentManager().
                    findFragmentByTag("PremiumDialog");
            if (dialog == null || dialog.getDialog() == null) {
                if (error != null && error.length() > 0) {
                    ListenerHub.channelMessage(error);
                }
            } else {
                dialog.reportFailure(error);
            }
        }
        billingClient.endConnection();
    }

    @Override
    protected void onPurchaseFinished() {
        if (productType == ProductType.PremiumSubscription) {
            PremiumDialog dialog = (PremiumDialog) activity.
                    getSupportFragmentManager().
                    findFragmentByTag("PremiumDialog");
            if (dialog != null && dialog.getDialog() != null) {
                dialog.reportSuccess();
            }
        }
        billingClient.endConnection();
    }
}
