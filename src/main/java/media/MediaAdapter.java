/*
 * Shows a conversation's media in one list with two view types. onCreateViewHolder builds a square
 * ImageView for Bitmap items and a triple-width VoicePlayerView for the rest. onBindViewHolder
 * fills each one by the same instanceof test that getItemViewType uses. setItems swaps the whole
 * list and redraws it.
 */
package media;

import android.graphics.Bitmap;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;

import java.util.List;

import app.data.MediaMessage;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

/**
 * Tiles of a conversation's media: each item is (cache key, Bitmap) or (cache key, MediaMessage).
 * An image opens the preview on a tap; a recording plays in its own player.
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry pairs a cache key with either a Bitmap or a MediaMessage; any non-Bitmap value is
     * cast to MediaMessage when bound.
     */
    private List<Pair<String, Object>> items;
    private final int maxWidth;

    public MediaAdapter(List<Pair<String, Object>> items, int maxWidth) {
        this.items = items;
        this.maxWidth = maxWidth;
    }

    public void setItems(List<Pair<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an image and type 1 everything else; onCreateViewHolder and onBindViewHolder
        // must agree on this split.
        return items.get(position).second instanceof Bitmap ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new FlexboxLayoutManager.LayoutParams(maxWidth, maxWidth)); // the screen lays tiles out with Flexbox
            return new RecyclerView.ViewHolder(image) {};
        }
        VoicePlayerView player = new VoicePlayerView(parent.getContext());
        // A player is three tile widths wide and as tall as its content, e.g. 300 px wide for a
        // 100 px maxWidth.
        player.setLayoutParams(new FlexboxLayoutManager.LayoutParams(maxWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(player) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Pair<String, Object> item = items.get(position);
        if (item.second instanceof Bitmap) {
            ImageView image = (ImageView) holder.itemView;
            image.setImageBitmap((Bitmap) item.second);
            // The preview is opened by the item's cache key rather than by the bitmap itself.
            image.setOnClickListener(v -> v.getContext().startActivity(
                    ImagePreviewActivity.createIntent(v.getContext(), item.first, false)));
        } else {
            MediaMessage audio = (MediaMessage) item.second;
            VoicePlayerView player = (VoicePlayerView) holder.itemView;
            player.setMedia(audio.label, audio.kind);
            player.setPlayListener(v -> {
                // Bytes are loaded only when the player's shared loaded media differs from this
                // recording's label, so tapping the same recording again just toggles it without
                // reloading.
                if (!VoicePlayerView.getLoadedMediaID().equals(audio.label))
                    player.setSource(audio.toMediaDataSource(), audio.getBytes());
                player.togglePlay();
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
}
