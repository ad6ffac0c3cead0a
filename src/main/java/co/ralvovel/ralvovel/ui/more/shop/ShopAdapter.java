/*
 * Turns the shop list into a sell list. It reuses the base adapter's row binding, then makes each
 * row's button a sell action priced at three quarters of the item's amount. The button is enabled
 * only while the item's quantity is above zero. Tapping it opens a confirmation dialog that can't
 * be cancelled, set to sell mode, with the hosting activity as its listener.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ShopItem;

import co.ralvovel.ralvovel.R;

import java.util.List;

public class ShopAdapter extends BaseShopAdapter {
    public ShopAdapter(ShopActivity activity, List<ShopItem> items) {
        super(activity, items);
    }

    private void showConfirmDialog(View view) {
        // The row position comes from the tag that onBindViewHolder put on the button.
        int _pos = (int) view.getTag();
        ShopItem item = items.get(_pos);

        // Repeats the button's enabled rule, so an item with no quantity left never opens the
        // dialog.
        if (item.quantity > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("item", item);
            bundle.putBoolean("isBuy", false);

            ShopConfirmDialog dialog = new ShopConfirmDialog();
            dialog.setListener(activity);
            dialog.setCancelable(false);
            dialog.setArguments(bundle);

            dialog.show(activity.getSupportFragmentManager(),"ShopConfirmDialog");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ShopItem item = items.get(position);
        ViewHolder buyHolder = (ViewHolder) holder;
        // The sell price is truncated toward zero. For example, amount 100 gives 75, and amount 9
        // gives 6.75, shown as 6.
        buyHolder.cost.setText(activity.getString(R.string.cost, (int)(item.amount*0.75)));
        buyHolder.buyButton.setEnabled(item.quantity > 0);
        buyHolder.buyButton.setText(R.string.sell);
        buyHolder.buyButton.setTag(position);
        buyHolder.buyButton.setOnClickListener(this::showConfirmDialog);
    }
}
