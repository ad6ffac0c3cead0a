/*
 * Shows a profile's posts as a grid of square cells, one per Poll, and handles taps and long-press
 * menus on them. onBindViewHolder clears a recycled cell's status text, then fills in the counters
 * and pin state. For image posts it also loads a thumbnail, which loadThumbnail takes from
 * MediaCache or fetches with Glide. A tap on an image opens the image reaction screen once the
 * thumbnail is shown; a tap on audio opens the audio reaction screen, first downloading and
 * caching the file if MediaCache lacks it. Async callbacks compare the holder's current adapter
 * position with the one captured when the work began, so a recycled cell is not updated with
 * another item's result.
 */
package app.profile.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.featured.gallery.GalleryAudioReactActivity;
import co.ralvovel.ralvovel.ui.profile.featured.gallery.GalleryImageReactActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache;
import app.cache.PostCache;

import app.model.ImageFormat;
import app.model.ScreenType;

import app.network.AudioDownload;
import app.network.ImageRequestBuilder;

import java.util.ArrayList;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.data.Poll;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor turns a null list into an empty one, so getItemCount and getItem can read it
     * at once.
     */
    private ArrayList<Poll> items;
    /**
     * When true, the long-press menu offers Pin/Unpin and Delete; otherwise it offers only Report.
     */
    private boolean ownProfile;
    /**
     * Side length in pixels of each cell and of the thumbnail drawable drawn above the status
     * text.
     */
    private int imageSize;

    public GalleryAdapter(ArrayList<Poll> items, boolean ownProfile, int imageSize) {
        super();
        this.items = items == null ? new ArrayList<>() : items;
        this.ownProfile = ownProfile;
        this.imageSize = imageSize;
    }

    /**
     * Returns null when position is at or past the end of the list, e.g. position 3 of a
     * three-item list.
     */
    public Poll getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * The given list is used as is, not copied, and notifyDataSetChanged makes every visible row
     * rebind.
     */
    public void setItems(ArrayList<Poll> pout) {
        items = pout;
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
        final Poll item = getItem(position);
        // votes2 is shown in the report counter, which is visible only when
        // ContactCache.isSpecialUser() is true.
        galleryHolder.reportText.setText(String.valueOf(item.votes2));
        galleryHolder.reportText.setVisibility(ContactCache.isSpecialUser()? View.VISIBLE : View.GONE);
        // Any non-zero flags value shows the pin icon.
        galleryHolder.pinIcon.setVisibility(item.flags != 0 ? View.VISIBLE: View.GONE);
        // The reaction counter is hidden when the total is 0; a total of 3 shows "3".
        int votes = item.totalVotes();
        galleryHolder.reactText.setText(String.valueOf(votes));
        galleryHolder.reactText.setVisibility(votes > 0 ? View.VISIBLE : View.GONE);
        // Holders are recycled, so the text and thumbnail drawable left by a previous item are
        // cleared before the type-specific branch sets them.
        galleryHolder.mediaText.setText("");
        galleryHolder.mediaText.setCompoundDrawables(null,null,null,null);
        switch (item.mediaType) {
            case Text: {
                galleryHolder.mediaText.setVisibility(View.GONE);
                galleryHolder.audioTypeText.setVisibility(View.GONE);
                break;
            }
            case Image: {
                galleryHolder.mediaText.setVisibility(View.VISIBLE);
                galleryHolder.audioTypeText.setVisibility(View.GONE);
                // position is passed on so the Glide callbacks can tell whether this holder still
                // shows the same item when the image arrives.
                galleryHolder.loadThumbnail(galleryHolder.itemView.getContext(), item, ScreenType.Profile, MediaCache.getInstance(), position);
                break;
            }
            case Audio: {
                galleryHolder.mediaText.setVisibility(View.GONE);
                galleryHolder.audioTypeText.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_gallery_personal, parent, false);
        return new GalleryViewHolder(itemView, imageSize);
    }

    private class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private final TextView reportText;
        private final TextView reactText;
        private final TextView mediaText;
        private final ImageView pinIcon;
        private final TextView audioTypeText;

        public GalleryViewHolder(View view, int imageSize) {
            super(view);
            audioTypeText = view.findViewById(R.id.audioType);
            mediaText = view.findViewById(R.id.mText);
            reportText = view.findViewById(R.id.report);
            reactText = view.findViewById(R.id.react);
            pinIcon = view.findViewById(R.id.pin);
            // Setting both layout params to imageSize makes every cell a square of the size given
            // to the adapter.
            view.getLayoutParams().width = imageSize;
            view.getLayoutParams().height = imageSize;
            view.setOnCreateContextMenuListener(this);
            view.setOnClickListener(view1 -> onItemClick(view1));
        }

        private void onItemClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
            // detached or its data change is pending, so taps in that state are ignored.
            if (getAdapterPosition() < 0 || getAdapterPosition() >= items.size()) {
                return;
            }

            Poll item = getItem(getAdapterPosition());
            // The first element of the split body is the media key used for cache lookups,
            // downloads and the reaction screens.
            String[] uuids = ChatText.splitAtSign(item.body);

            switch (item.mediaType) {
                case Text: {
                    // Do nothing
                    break;
                }
                case Image: {
                    // A visible, non-empty status with no top drawable means the thumbnail is not
                    // shown yet. While it reads the loading text the tap is ignored. After a
                    // failed load, the retry text makes the row rebind, which runs loadThumbnail
                    // again.
                    if (mediaText.getVisibility() == View.VISIBLE && mediaText.getCompoundDrawables()[1] == null && mediaText.getText().length() > 0) {
                        if (mediaText.getText().toString().equals("(Tap to download again)")) {
                            GalleryAdapter.this.notifyItemChanged(getAdapterPosition());
                        }
                        break;
                    }

                    final Intent intent = GalleryImageReactActivity.createImageReactIntent(itemView.getContext(), uuids[0], item.summary, item.postId);
                    itemView.getContext().startActivity(intent);
                    break;
                }
                case Audio: {
                    if (MediaCache.getInstance().getFile(uuids[0]) != null) {
                        final Intent intent = GalleryAudioReactActivity.createAudioReactIntent(itemView.getContext(), uuids[0], item.summary, item.postId);
                        itemView.getContext().startActivity(intent);
                        break;
                    }

                    // The status text replaces the audio marker while downloading; clickedPosition
                    // records which item this holder showed at tap time.
                    mediaText.setVisibility(View.VISIBLE);
                    showStatus("(Media loading...)");
                    audioTypeText.setVisibility(View.GONE);
                    final int clickedPosition = getAdapterPosition();
                    AudioDownload download = new AudioDownload(uuids[0], ScreenType.Profile);
                    download.setListener(new AudioDownload.AudioDownloadListener() {
                        @Override
                        public void onDownloaded(byte[] bytes) {
                            if (bytes == null) {
                                // A null payload counts as failure: the key is dropped from
                                // AudioDownload.pendingUrls and the underlined retry text appears
                                // if the holder still shows the tapped item. Tapping it re-enters
                                // this branch and starts a new download.
                                AudioDownload.pendingUrls.remove(uuids[0]);
                                SpannableString str = new SpannableString("(Tap to download again)");
                                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                                if (GalleryViewHolder.this.getAdapterPosition() == clickedPosition) {
                                    showStyledStatus(str);
                                }
                            } else {
                                // The cell's UI is restored only for the same item, but the file
                                // is cached and the reaction screen opened even if the holder was
                                // recycled.
                                if (GalleryViewHolder.this.getAdapterPosition() == clickedPosition) {
                                    mediaText.setVisibility(View.GONE);
                                    audioTypeText.setVisibility(View.VISIBLE);
                                }
                                // cache the downloaded audio bytes
                                final MediaMessage mediaMessage = new MediaMessage(uuids[0], bytes, item.summary, item.timestamp, 0);
                                MediaCache.getInstance().storeFile(uuids[0], mediaMessage);

                                final Intent intent = GalleryAudioReactActivity.createAudioReactIntent(itemView.getContext(), uuids[0], item.summary, item.postId);
                                itemView.getContext().startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(String uuid) {
                            // This failure path changes only the status text, and only while the
                            // holder still shows the tapped item.
                            if (GalleryViewHolder.this.getAdapterPosition() == clickedPosition) {
                                final SpannableString str = new SpannableString("(Tap to download again)");
                                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                                showStyledStatus(str);
                            }
                        }
                    });
                    download.send();
                    break;
                }
            }
        }

        private void loadThumbnail(Context context, Post item, ScreenType screenType, PostCache mediaCache, int position) {
            String[] uuids = ChatText.splitAtSign(item.body);
            // preview is the second split element, shortened by item.preview when
            // exceedsPreviewLimit reports it too long; a body with only one element gives an empty
            // preview.
            final String preview = uuids.length > 1 ? (item.exceedsPreviewLimit(uuids[1]) ? item.preview(uuids[1]) : uuids[1]) : "";
            // A cached bitmap is shown at once; otherwise the italic loading text stays up while
            // Glide fetches a PNG for the given screen type with a 16-second timeout.
            Bitmap cachedBitmap = mediaCache.loadBitmap(uuids[0]);
            if (cachedBitmap != null) {
                BitmapDrawable bd = new BitmapDrawable(context.getResources(), cachedBitmap);
                // Bounds are set by hand because setCompoundDrawables draws with the drawable's
                // own bounds, unlike the WithIntrinsicBounds variant.
                bd.setBounds(0, 0, imageSize, imageSize);
                mediaText.setCompoundDrawables(null, bd, null, null) ;
                showStatus(preview);
            } else {
                SpannableString str = new SpannableString("(Media loading...)");
                str.setSpan(new StyleSpan(Typeface.ITALIC), 0, str.length(), 0);
                showStyledStatus(str);

                ((RequestBuilder) Glide.with(context)
                        .asBitmap()
                        .load(ImageRequestBuilder.buildImageRequest(uuids[0], ImageFormat.PNG, screenType))
                        .timeout(16_000)).into(
                        new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The bitmap is saved before the position check, so a result that
                                // arrives for a recycled holder still serves the next bind of that
                                // item from the cache.
                                mediaCache.saveBitmap(uuids[0], resource);

                                // the holder may have been rebound to another item meanwhile
                                if (GalleryViewHolder.this.getAdapterPosition() != position) {
                                    return;
                                }

                                Bitmap loadedBitmap = mediaCache.loadBitmap(uuids[0]);
                                BitmapDrawable bd = new BitmapDrawable(context.getResources(), loadedBitmap);
                                bd.setBounds(0, 0, imageSize, imageSize);
                                mediaText.setCompoundDrawables(null, bd, null, null) ;
                                showStatus(preview);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // The retry text is written only if the holder still shows this
                                // position; a later tap on it triggers notifyItemChanged in
                                // onItemClick.
                                if (GalleryViewHolder.this.getAdapterPosition() != position) {
                                    return;
                                }

                                SpannableString str = new SpannableString("(Tap to download again)");
                                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                                showStyledStatus(str);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) { }
                        }
                );
            }
        }

        /**
         * onItemClick reads mediaText back to decide whether an image tap retries, so the exact
         * retry string written here matters.
         */
        private void showStyledStatus(SpannableString str) {
            mediaText.setText(str);
        }

        private void showStatus(String status) {
            mediaText.setText(status);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuData) {
            // Each item gets groupId = row position and itemId = its index, so the selection
            // handler can recover both. For own posts itemId 0 is Pin or Unpin and 1 is Delete;
            // otherwise 0 is Report.
            final int pos = getAdapterPosition();
            if (pos >= 0 && pos < getItemCount()) {
                String[] menuItems;
                if (ownProfile) {
                    final Message post = getItem(pos);
                    // Unpin is offered only when flags equals 1; any other value, including 0,
                    // offers Pin.
                    menuItems = new String[]{post != null && post.flags == 1 ? "Unpin" : "Pin", "Delete"};
                } else {
                    menuItems = new String[]{"Report"};
                }

                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(pos, i, i, menuItems[i]);
                }
            }
        }
    }
}
