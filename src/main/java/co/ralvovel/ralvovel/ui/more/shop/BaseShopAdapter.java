/*
 * Binds shop items into cards that show an icon, a description and the count owned from
 * ShopInventory. Subclasses add the cost text and the buy-button behaviour through the protected
 * holder fields. The item list is kept by reference, so changes made to it by the caller appear
 * after a notify call.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ShopInventory;
import app.data.ShopItem;

import co.ralvovel.ralvovel.R;

import java.util.List;

public class BaseShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept so that subclasses can inflate views, read strings and open dialogs against the hosting
     * activity.
     */
    protected ShopActivity activity;
    protected List<ShopItem> items;

    public BaseShopAdapter(ShopActivity activity, List<ShopItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder always returning this class's ViewHolder.
        ViewHolder vh = (ViewHolder)holder;
        ShopItem item = items.get(position);

        // Replace image only when code is different
        if (vh.icon.getTag() == null || !vh.icon.getTag().equals(item.code)) {
            // The tag records which item code the recycled icon currently shows. Rebinding a
            // holder to the same code skips reloading the drawable.
            vh.icon.setTag(item.code);
            vh.icon.setImageResource(ShopInventory.drawableForCode(item.code));
        }
        vh.description.setText(item.getDescription());
        // Subclasses may overwrite this count text and its visibility for ability and paid rows.
        vh.hasCount.setText(String.valueOf(ShopInventory.getInstance().getItemCount(item.code)));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params,
        // and leaves attaching the view to the RecyclerView.
        @SuppressLint("InflateParams")
        View v = activity.getLayoutInflater().inflate(R.layout.item_shop, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Caches the card's child views once per inflated view, so binding avoids repeated
     * findViewById calls.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected TextView description;
        protected TextView cost;
        protected Button buyButton;
        protected TextView hasCount;

        private ViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.image);
            description = view.findViewById(R.id.txtDescription);
            cost = view.findViewById(R.id.txtCost);
            buyButton = view.findViewById(R.id.btnBuy);
            hasCount = view.findViewById(R.id.txtHasCount);
        }
    }
}
