/*
 * Credits points for a Points1000 purchase. When a consumed purchase completes, it adds 1000
 * points per unit to the current contact, sends a BuySellTask for the shop item, and on finish
 * tells a ShopActivity host that the purchase is confirmed. Non-empty errors are posted as channel
 * messages. Both the error path and the finish path end the billing connection.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;

import co.ralvovel.ralvovel.ui.more.shop.ShopActivity;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.data.ShopItem;
import app.network.BuySellTask;
import app.settings.UserPrefs;

// consume points
public class PointsBillingManager extends BillingManager {

    private final ShopItem item;

    public PointsBillingManager(AppCompatActivity activity, ProductType type, ShopItem bill_item) {
        super(activity, type);
        item = bill_item;
    }

    /**
     * Points carry no premium state, so the flag passed by the base class is ignored.
     */
    @Override
    protected void setPremium(boolean premium) {

    }

    @Override
    protected void onPurchaseCompleted(int quantity, String orderId, String purchaseToken) {
        // Without a current user id the points are not credited; a UserPrefs flag is set instead
        // and the method returns.
        if (ContactCache.getInstance().getCurrentUserId() == null
                || ContactCache.getInstance().getCurrentUserId().isEmpty()) {
            UserPrefs.getInstance().setNewAnswerQuestion(true);
            return;
        }

        if (productType == ProductType.Points1000) {
            // For example, a quantity of 2 adds 2000 points locally before a task for the same
            // quantity is sent.
            ContactCache.getInstance().getCurrentContact().point += quantity * 1000;
            BuySellTask task = new BuySellTask(item, quantity , false);
            task.setListener(null);
            task.send();
        }
    }

    @Override
    protected void onPurchaseError(String error) {
        if (productType == ProductType.Points1000) {
            if (error != null && error.length() > 0) {
                ListenerHub.channelMessage(error);
            }
        }
        billingClient.endConnection();
    }

    @Override
    protected void onPurchaseFinished() {
        if (productType == ProductType.Points1000) {
            if (activity instanceof ShopActivity) {
                ((ShopActivity) activity).onConfirmed();
            }
        }
        billingClient.endConnection();
    }
}
