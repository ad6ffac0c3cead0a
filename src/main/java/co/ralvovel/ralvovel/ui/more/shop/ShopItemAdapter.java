/*
 * Adds a price and buy-button behaviour per item type to the base card binding. Gifts open
 * ShopConfirmDialog, abilities ask for a yes/no confirmation and buy one unit through BuySellTask,
 * and paid products start a billing query. The buy button starts enabled when the points cover the
 * price, and ability rows narrow this further using limits from UserPrefs and flags in
 * ShopInventory. Each button's tag holds its row position so that shared click handlers can find
 * the item, and successful purchases call the activity's onConfirmed.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingManager;
import app.billing.PointsBillingManager;
import app.cache.ContactCache;
import app.cache.ShopInventory;
import app.cache.UiUtils;
import app.data.ShopItem;
import app.model.AbilityType;
import app.network.BuySellTask;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class ShopItemAdapter extends BaseShopAdapter {

    public ShopItemAdapter(ShopActivity activity, List<ShopItem> items) {
        super(activity, items);
    }

    private void onGiftBuyClick(View v) {
        // The position tag is set on every bind, so it matches the row the button currently shows.
        int pos = (int)v.getTag();
        ShopItem item = items.get(pos);

        // Points are checked again at click time; if they no longer cover the price, the click
        // does nothing.
        if (ContactCache.getInstance().getCurrentContact().point >= item.amount) {
            Bundle b = new Bundle();
            b.putParcelable("item", item);
            b.putBoolean("isBuy", true);

            ShopConfirmDialog shopConfirmDialog = new ShopConfirmDialog();
            // The activity becomes the confirm listener, and the dialog cannot be cancelled by
            // tapping outside it.
            shopConfirmDialog.setListener(activity);
            shopConfirmDialog.setCancelable(false);
            shopConfirmDialog.setArguments(b);
            shopConfirmDialog.show(activity.getSupportFragmentManager(), "ShopConfirmDialog");
        }
    }

    private void onAbilityPurchaseConfirmed(final ShopItem item, DialogInterface di, int which) {
        // Buys exactly one unit, with the same third argument that ShopConfirmDialog uses for a
        // purchase. On success, activity.onConfirmed refreshes the points and rows.
        final DelayedProgressDialog pdialog = new DelayedProgressDialog();
        pdialog.show(activity.getSupportFragmentManager(), toString());

        BuySellTask bst = new BuySellTask(item, 1, false);
        bst.setListener(new BuySellTask.BuySellListener() {

            @Override
            public void onSuccess() {
                pdialog.finishProgress();
                activity.onConfirmed();
            }

            @Override
            public void onError(String error) {

                pdialog.finishProgress();
                UiUtils.showToast(activity, error, Toast.LENGTH_SHORT);
            }
        });
        bst.send();
    }

    private void onAbilityBuyClick(View v) {
        int pos = (int)v.getTag();
        final ShopItem item = items.get(pos);
        // The Cancel button has a null listener, so it only closes the alert.
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle("Make this purchase?");
        alert.setMessage("Purchase this ability for " + item.amount + " Points?");
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (di, which) -> onAbilityPurchaseConfirmed(item, di, which));
        alert.show();
    }

    private void onPaidBuyClick(View v) {
        int pos = (int)v.getTag();
        final ShopItem item = items.get(pos);

        // Every paid item uses the Points1000 product type, with the item passed along;
        // querySkuDetails starts the billing flow.
        PointsBillingManager billingManager = new PointsBillingManager(activity, BillingManager.ProductType.Points1000, item);
        billingManager.querySkuDetails();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, and the branches below may overwrite its count text and
        // visibility.
        super.onBindViewHolder(holder, position);
        ShopItem item = items.get(position);
        ViewHolder vh = (ViewHolder)holder;
        vh.cost.setText(activity.getString(R.string.cost, item.amount));
        // The starting rule is that the points cover the price: 900 points against a price of 1000
        // disables the button. Ability branches only narrow this further.
        vh.buyButton.setEnabled(ContactCache.getInstance().getCurrentContact().point >= item.amount);
        vh.buyButton.setText(R.string.buy);
        // Click handlers read this tag to find the item.
        vh.buyButton.setTag(position);
        if (item.type == AbilityType.StickerGift) {
            vh.buyButton.setOnClickListener(this::onGiftBuyClick);
        }
        else if (item.type == AbilityType.MixerAbility ||
           item.type == AbilityType.QuestionAbility ||
           item.type == AbilityType.PulseAbility ||
           item.type == AbilityType.PonderAbility) {
            if (item.type == AbilityType.QuestionAbility) {
                vh.hasCount.setVisibility(View.VISIBLE);
                if (item.code.equals("0200")) {
                    // For this code, the count shown is the number of questions already sent, as
                    // stored in UserPrefs.
                    vh.hasCount.setText(String.valueOf(UserPrefs.getInstance().getSentQuestions().size()));
                }
                else if (item.code.equals("0201")) {
                    // One-time item: the count shows 0 or 1 from the inventory's ready flag, and
                    // the button stays disabled once the flag is true.
                    vh.hasCount.setText(!ShopInventory.getInstance().ready ? "0":"1");
                    vh.buyButton.setEnabled(vh.buyButton.isEnabled() && !ShopInventory.getInstance().ready);
                }
            }
            else if (item.type == AbilityType.PulseAbility) {
                vh.hasCount.setVisibility(View.VISIBLE);
                if (item.code.equals("0300")) {
                    vh.hasCount.setText(String.valueOf(UserPrefs.getInstance().getPulseLimit()));
                    // Enabled only while the pulse limit is below 8: a limit of 7 can still be
                    // bought and a limit of 8 cannot.
                    vh.buyButton.setEnabled(vh.buyButton.isEnabled() && UserPrefs.getInstance().getPulseLimit() < 8);
                }
                else if (item.code.equals("0301")) {
                    vh.hasCount.setText(!ShopInventory.getInstance().active ? "0":"1");
                    // One-time item like the one above, controlled by the inventory's active flag.
                    vh.buyButton.setEnabled(vh.buyButton.isEnabled() && !ShopInventory.getInstance().active);
                }
            }
            else if (item.type == AbilityType.PonderAbility) {
                vh.hasCount.setVisibility(View.VISIBLE);
                if (item.code.equals("0400")) {
                    vh.hasCount.setText(String.valueOf(UserPrefs.getInstance().getPonderLimit()));
                    // Taken together, the two conditions enable the button only while the ponder
                    // limit is 0.
                    vh.buyButton.setEnabled(vh.buyButton.isEnabled() && UserPrefs.getInstance().getPonderLimit() == 0 &&
                            UserPrefs.getInstance().getPonderLimit() < 8);
                }
            }
            else {
                // Only MixerAbility rows reach this branch, and their count is hidden.
                vh.hasCount.setVisibility(View.INVISIBLE);
            }
            vh.buyButton.setOnClickListener(this::onAbilityBuyClick);
        }
        else if (item.type == AbilityType.PaidProduct) {
            vh.hasCount.setVisibility(View.GONE);
            DecimalFormat df = new DecimalFormat("#0.00");
            // The amount is divided by 100 and formatted with two decimals: an amount of 499 shows
            // "Cost: $4.99".
            double price = item.amount / 100.0;
            vh.cost.setText(String.format(Locale.getDefault(), "Cost: $%s", df.format(price)));
            // Paid rows ignore the point balance and are enabled only when the description text is
            // non-empty.
            vh.buyButton.setEnabled(vh.description.getText().length() != 0);
            vh.buyButton.setOnClickListener(this::onPaidBuyClick);
        }
        else {
            // Other types get a disabled button. A recycled holder keeps its previous click
            // listener, but a disabled button delivers no clicks.
            vh.buyButton.setEnabled(false);
        }
    }
}
