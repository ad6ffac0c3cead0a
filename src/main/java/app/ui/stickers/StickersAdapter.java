/*
 * Shows a fixed grid of sticker images whose drawable resource ids are listed once in the
 * constructor, in display order. Each bound view is tagged with its drawable id, so the shared
 * click listener can read which sticker was tapped.
 */
package app.ui.stickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private View.OnClickListener clickListener;

    private List<Integer> stickerIds = new ArrayList<>();

    public StickersAdapter(View.OnClickListener clickListener) {
        // Fifteen stickers. List order is grid order, and adding an id here is enough to show a
        // new sticker.
        stickerIds.add(R.drawable.ic_sticker_hello);
        stickerIds.add(R.drawable.ic_sticker_morning);
        stickerIds.add(R.drawable.ic_sticker_night);
        stickerIds.add(R.drawable.ic_sticker_missyou);
        stickerIds.add(R.drawable.ic_sticker_love);
        stickerIds.add(R.drawable.ic_sticker_sorry);
        stickerIds.add(R.drawable.ic_sticker_what);
        stickerIds.add(R.drawable.ic_sticker_nice);
        stickerIds.add(R.drawable.ic_sticker_haha);
        stickerIds.add(R.drawable.ic_sticker_wow);
        stickerIds.add(R.drawable.ic_sticker_yougotthis);
        stickerIds.add(R.drawable.ic_sticker_thanks);
        stickerIds.add(R.drawable.ic_sticker_welcome);
        stickerIds.add(R.drawable.ic_sticker_goodluck);
        stickerIds.add(R.drawable.ic_sticker_takecare);

        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return stickerIds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder stickerHolder = (StickerViewHolder)holder;
        // The tag is the same resource id that the icon displays.
        holder.itemView.setTag(stickerIds.get(position));
        stickerHolder.iconView.setImageResource(stickerIds.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View stickerView = inflater.inflate(R.layout.item_sticker_stickers, parent, false);
        return new StickerViewHolder(stickerView);
    }

    private class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        private StickerViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.stickerIcon);
            // Set once when the holder is created; rebinding changes only the tag and the image.
            itemView.setOnClickListener(clickListener);
        }
    }
}
