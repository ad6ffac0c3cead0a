/*
 * Feeds a grid of saved clips of one message kind, loaded from ConversationCache when the adapter
 * is built. Position 0 is always a "New" tile and position n shows clip n-1, so every lookup
 * subtracts one. Each item view's tag tells the shared click listener what was tapped: the kind
 * name as a string for the new tile, or the Clip itself otherwise. Long-pressing a clip opens an
 * Edit/Delete context menu whose group id is the clip's id, and the menu listener passed in
 * handles the choice.
 */
package app.ui.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.ConversationCache;
import app.cache.MediaCache2;

import app.data.Clip;

import app.model.MessageKind;

import java.util.List;

public class ClipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private View.OnClickListener clickListener;

    /**
     * Read once in the constructor; nothing in this adapter reloads it.
     */
    private List<Clip> clipItems;
    private MessageKind clipType;
    private MenuItem.OnMenuItemClickListener menuClickListener;

    public ClipsAdapter(View.OnClickListener clickListener, MessageKind clipType, MenuItem.OnMenuItemClickListener menuClickListener) {
        clipItems = ConversationCache.getInstance().listByType(clipType);
        this.clipType = clipType;
        this.clickListener = clickListener;
        this.menuClickListener = menuClickListener;
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the new tile: 3 clips give 4 items, and an empty list still shows
        // the tile.
        return 1 + clipItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClipViewHolder clipHolder = (ClipViewHolder)holder;

        if (position == 0) {
            // Both views' visibility is set in each branch because a recycled holder may have
            // shown the other kind of item.
            clipHolder.clipText.setVisibility(View.GONE);
            clipHolder.newClipLabel.setVisibility(View.VISIBLE);

            // Kinds other than Text, Audio and Image fall back to a Text tile.
            switch (clipType) {
                case Text:
                    clipHolder.newClipLabel.setText("New\nText");
                    clipHolder.itemView.setTag("Text");
                    break;
                case Audio:
                    clipHolder.newClipLabel.setText("New\nAudio");
                    clipHolder.itemView.setTag("Audio");
                    break;
                case Image:
                    clipHolder.newClipLabel.setText("New\nImage");
                    clipHolder.itemView.setTag("Image");
                    break;
                default:
                    clipHolder.newClipLabel.setText("New\nText");
                    clipHolder.itemView.setTag("Text");
                    break;
            }
        } else {
            clipHolder.clipText.setVisibility(View.VISIBLE);
            clipHolder.newClipLabel.setVisibility(View.GONE);

            final Clip fave = clipItems.get(position-1);

            switch (fave.mediaType) {
                case Text: {
                    // Drawables are cleared for text and audio so that a recycled holder drops an
                    // image left from an earlier bind.
                    clipHolder.clipText.setCompoundDrawables(null, null, null, null);
                    clipHolder.clipText.setText(fave.text);
                    break;
                }

                case Audio: {
                    clipHolder.clipText.setCompoundDrawables(null, null, null, null);
                    clipHolder.clipText.setText(ChatText.audioLabel(fave.text));
                    break;
                }

                case Image: {
                    Bitmap imageBmp = ConversationCache.getInstance().decodeBitmap(fave);
                    if (imageBmp != null) {
                        // Resize the drawable to fixed dimensions
                        int squarePx = MediaCache2.dpToPx(holder.itemView.getResources(), 92);
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(holder.itemView.getResources(), imageBmp);
                        drawable.setCornerRadius(MediaCache2.dpToPx(holder.itemView.getResources(), 5));
                        drawable.setBounds(0, 0, squarePx, squarePx);
                        clipHolder.clipText.setCompoundDrawables(null, drawable, null, null);
                        clipHolder.clipText.setText("");
                    } else {
                        // A clip whose bitmap can't be decoded shows a text marker instead.
                        clipHolder.clipText.setCompoundDrawables(null, null, null, null);
                        clipHolder.clipText.setText("Image Corrupted");
                    }

                    break;
                }
            }

            // Overwrites the kind-string tag that a recycled holder may still carry from position
            // 0.
            holder.itemView.setTag(fave);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View stickerView = inflater.inflate(R.layout.item_sticker_clips, parent, false);
        return new ClipViewHolder(stickerView);
    }

    private class ClipViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {
        private TextView clipText;
        private TextView newClipLabel;

        private ClipViewHolder(View itemView) {
            super(itemView);

            // Registered once per holder; the adapter position is looked up when the menu opens,
            // so recycled holders pick the right clip.
            itemView.setOnCreateContextMenuListener(this);

            clipText = itemView.findViewById(R.id.faveText);
            newClipLabel = itemView.findViewById(R.id.faveNew);
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final String[] actions = new String[] { "Edit", "Delete" };

            int position = getAdapterPosition();
            if (position == 0) return;  // Skip the "Add new" items, which have no context menu.
            position--;
            if (position >= clipItems.size()) return; // Out of bounds check.

            for (int i = 0; i < actions.length; i++) {
                // The group id carries the clip id, and item id 0 or 1 selects Edit or Delete for
                // the menu listener. getItem(i) returns the item just added only while the menu
                // held nothing before.
                menu.add(clipItems.get(position).id, i, i, actions[i]);
                menu.getItem(i).setOnMenuItemClickListener(menuClickListener);
            }
        }
    }
}
