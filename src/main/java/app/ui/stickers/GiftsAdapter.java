/*
 * Shows the shop inventory as a grid of icons with their quantities, reading the item list from
 * ShopInventory when created and again on refresh. Each bound view is tagged with the item's code,
 * which the shared click listener can read to tell which gift was tapped.
 */
package app.ui.stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import app.cache.ShopInventory;

import app.data.ShopItem;

import java.util.ArrayList;
import java.util.Locale;

public class GiftsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private View.OnClickListener clickListener;
    private ArrayList<ShopItem> gifts;

    public GiftsAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        gifts = ShopInventory.getInstance().getItems();
    }

    public void refresh() {
        // Re-reads the list and rebinds every row. Call it after the inventory changes, because
        // the adapter holds its own reference to the list.
        gifts = ShopInventory.getInstance().getItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GiftViewHolder giftHolder = (GiftViewHolder)holder;

        final ShopItem item = gifts.get(position);
        // The item code picks both the icon and the tag.
        final int drawableId = ShopInventory.drawableForCode(item.code);

        giftHolder.iconView.setImageResource(drawableId);
        // Formatted with the default locale, so the digits follow the device setting.
        giftHolder.countView.setText(String.format(Locale.getDefault(), "%d", item.quantity));
        giftHolder.itemView.setTag(item.code);
        // The listener is set again on every bind and is shared by all rows.
        giftHolder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View stickerView = inflater.inflate(R.layout.item_sticker_gifts, parent, false);
        return new GiftViewHolder(stickerView);
    }

    private static class GiftViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView countView;

        public GiftViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.stickerIcon);
            countView = itemView.findViewById(R.id.stickerCount);
        }
    }
}
