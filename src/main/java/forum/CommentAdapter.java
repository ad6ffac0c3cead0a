/*
 * Shows a thread's forum comments in a RecyclerView, one row per comment, with the author initial,
 * a time-and-author line, the content and like controls. onBindViewHolder fills a CommentHolder
 * through bindInitial, bindContent and bindLikes. Image content comes from SectionCache or is
 * loaded by Glide into a CustomTarget kept on the holder, so a recycled row can cancel it. Two
 * view tags carry state to the click and context-menu handlers: the content view's tag holds the
 * image key (null for non-images), and the time view's tag holds whether the current user wrote
 * the comment. A like is sent through VipForumLikeTask; on success the matching comments in the
 * shared list are marked liked and the row is rebound.
 */
package forum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.UIViewSocial.MyShineButton;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.SectionCache;
import app.cache.UiUtils;

import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.UserRelation;

import app.forum.ImageRequestFactory;
import app.forum.VipForumLikeTask;

import java.util.ArrayList;

import com.bumptech.glide.request.target.CustomTarget;

import app.data.Comment;
import app.data.Post2;
import app.data.UserProfile;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AppCompatActivity activity;
    /**
     * The sendLike callback edits this list in place, and setItems replaces it.
     */
    private ArrayList<Comment> items;
    /**
     * Only its id is used, and it is sent with each like.
     */
    private Post2 thread;
    /**
     * Read only when a holder is built, so it decides whether that holder registers context-menu
     * listeners.
     */
    private boolean readOnly;

    /**
     * Leaves context menus enabled.
     */
    public CommentAdapter(AppCompatActivity activity, ArrayList<Comment> items, Post2 thread) {
        this.activity = activity;
        this.items = items;
        this.thread = thread;
        this.readOnly = false;
    }

    public CommentAdapter(AppCompatActivity activity, ArrayList<Comment> items, Post2 thread, boolean readOnly) {
        this.activity = activity;
        this.items = items;
        this.thread = thread;
        this.readOnly = readOnly;
    }

    /**
     * Adds the user to ContactCache with the VIPUsers relation before opening the profile screen
     * in AddReport mode.
     */
    private void openReport(String username, View v) {
        ContactCache.getInstance().addContact(new UserProfile(username, UserRelation.VIPUsers));
        Intent intent = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.AddReport, username);
        activity.startActivity(intent);
    }

    /**
     * The first part from ChatText.splitAtSign is the image key; a second part, if present,
     * becomes the caption shown with the image.
     */
    private void loadImage(String mediaRef, CommentHolder holder) {
        String[] parts = ChatText.splitAtSign(mediaRef);
        String caption = "";
        if (parts.length > 1) {
            caption = parts[1];
        }
        // Set before any loading so onContentClick can open the preview and the context menu
        // leaves out Copy for images.
        holder.contentView.setTag(parts[0]);

        // On a cache hit the image shows at once; on a miss a placeholder text shows and Glide
        // loads the image with a 16000 ms timeout.
        Bitmap bitmap = SectionCache.getInstance().getBitmap(parts[0]);
        if(bitmap != null)
        {
            Drawable image = new BitmapDrawable(activity.getResources(), bitmap);
            // setCompoundDrawables draws with the drawable's existing bounds, so they must be set
            // first or the image has no size.
            image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

            holder.contentView.setText(caption);
            holder.contentView.setCompoundDrawables(null, image, null, null);
        }
        else
        {
            String editContentText = caption;
            holder.contentView.setText("(Media loading...)");
            // The target is stored on the holder so bindContent can clear it when the row is
            // rebound; otherwise a late result could land on a row now showing another comment.
            holder.imageTarget = ((com.bumptech.glide.RequestBuilder<Bitmap>) com.bumptech.glide.Glide.with(activity).asBitmap()
                    .load(ImageRequestFactory.buildImageRequest(parts[0], ImageFormat.PNG, ScreenType.VIPForum))
                    .timeout(16000))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // The bitmap is stored in the cache and read back from it, so later
                            // binds of this key take the cache-hit path.
                            SectionCache.getInstance().saveBitmap(parts[0], resource);
                            Bitmap refreshedBitmap = SectionCache.getInstance().getBitmap(parts[0]);
                            Drawable image = new BitmapDrawable(activity.getResources(), refreshedBitmap);
                            image.setBounds(0, 0, refreshedBitmap.getWidth(), refreshedBitmap.getHeight());

                            holder.contentView.setText(editContentText);
                            holder.contentView.setCompoundDrawables(null, image, null, null);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // onContentClick compares against this exact text to retry the load,
                            // so both strings must change together.
                            SpannableString ss = new SpannableString("(Tap to download again)");
                            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                            holder.contentView.setText(ss);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * A count of zero or less shows a single space instead of a number.
     */
    private void bindLikes(CommentHolder holder, Comment comment) {
        if (comment.likeCount > 0) {
            holder.likeCount.setText(String.valueOf(comment.likeCount));
        } else {
            holder.likeCount.setText(" ");
        }

        // The comment id goes into the tags only while the comment is not liked; a liked comment
        // disables both controls, so no click needs the id.
        if (!comment.liked) {
            holder.likeImage.setTag(comment.id);
            holder.likeImage.setChecked(false);
            holder.likeImage.setEnabled(true);

            holder.likeButton.setTag(comment.id);
            holder.likeButton.setTextColor(activity.getColor(R.color.button));
            holder.likeButton.setEnabled(true);
        } else {
            holder.likeImage.setChecked(true);
            holder.likeImage.setEnabled(false);

            holder.likeButton.setTextColor(activity.getColor(R.color.selectedCell));
            holder.likeButton.setEnabled(false);
        }
    }

    private void bindInitial(CommentHolder holder, String fullname) {
        // Needs a non-empty name, since charAt(0) throws on an empty string.
        holder.initial.setText(String.valueOf(fullname.charAt(0)).toUpperCase());
        holder.initial.setOnClickListener(v -> openReport(fullname, v));
    }

    private void bindContent(CommentHolder holder, Comment comment) {
        // Rows are recycled, so any pending image load and old drawable are cleared before new
        // content is bound.
        holder.contentView.setOnClickListener(holder::onContentClick);
        if (holder.imageTarget != null) {
            com.bumptech.glide.Glide.with(activity).clear(holder.imageTarget);
            holder.imageTarget = null;
        }
        holder.contentView.setCompoundDrawables(null, null, null, null);

        if (comment.type == MessageKind.Image) {
            loadImage(comment.content, holder);
        } else if (comment.type == MessageKind.Text) {
            holder.contentView.setTag(null);

            // A result of zero means the text is not a sticker; any other value is a drawable
            // resource shown on its own with empty text.
            int stickerVal = ChatText.stickerResource(comment.content);
            if (stickerVal != 0) {
                Drawable image = ContextCompat.getDrawable(activity, stickerVal);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

                holder.contentView.setText("");
                holder.contentView.setCompoundDrawables(null, image, null, null);
            } else {
                holder.contentView.setText(comment.content);
                // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                // addresses into links.
                Linkify.addLinks(holder.contentView, Linkify.ALL);
            }
        } else {
            // Other kinds show no content; Audio shows a notice instead.
            holder.contentView.setTag(null);
            holder.contentView.setText("");
            if (comment.type == MessageKind.Audio) {
                holder.contentView.setText("**Update app to load this Audio**");
            }
        }

        // Long click context menu
        holder.timeView.setTag(comment.author.equals(ContactCache.getInstance().getCurrentUserId()));
    }

    /**
     * Returns null past the end; a negative position still throws from ArrayList.
     */
    public Comment getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public void setItems(ArrayList<Comment> items) {
        this.items = items;
        // Rebinds every visible row, since the whole list may have changed.
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder builds only CommentHolder.
        CommentHolder holder = (CommentHolder) viewHolder;
        Comment comment = getItem(position);

        bindInitial(holder, comment.author);

        // Renders as timeAgo, a bullet, then the author, each separated by a space.
        holder.timeView.setText(String.format("%s \u2022 %s", comment.timeAgo(), comment.author));
        bindContent(holder, comment);
        bindLikes(holder, comment);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View rootView = activity.getLayoutInflater().inflate(R.layout.item_vipforum_comment, parent, false);
        return new CommentHolder(rootView);
    }

    private class CommentHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private final TextView initial;
        private final TextView timeView;
        private final TextView contentView;
        private final TextView likeCount;
        private final MyShineButton likeImage;
        private final Button likeButton;

        /**
         * Blocks a second like from this holder while one is still in flight; it is per holder,
         * not per comment.
         */
        private boolean pending = false;

        /**
         * Null when no Glide load is bound to this row.
         */
        private CustomTarget<Bitmap> imageTarget;

        public CommentHolder(View itemView) {
            super(itemView);

            initial = itemView.findViewById(R.id.Image);
            timeView = itemView.findViewById(R.id.timeuser);
            contentView = itemView.findViewById(R.id.text);
            likeImage = itemView.findViewById(R.id.likeImg);
            likeButton = itemView.findViewById(R.id.likeBtn);
            likeCount = itemView.findViewById(R.id.likeTxt);

            // Set here and again on each bind in bindContent.
            contentView.setOnClickListener(this::onContentClick);

            // Content-view menu requests return early in onCreateContextMenu, so only the row
            // itself offers a menu.
            if (!CommentAdapter.this.readOnly) {
                itemView.setOnCreateContextMenuListener(this);
                contentView.setOnCreateContextMenuListener(this);
            }

            bindListeners();
        }

        /**
         * A null tag means the content is not an image, so the click is ignored. The retry text
         * triggers a rebind, which calls loadImage again. The loading text is ignored. Any other
         * text opens the preview with the image key.
         */
        private void onContentClick(View v) {
            if (contentView.getTag() == null) return;
            if (contentView.getText().toString().equals("(Tap to download again)")) {
                CommentAdapter.this.notifyItemChanged(getAdapterPosition());
            } else if(!contentView.getText().toString().equals("(Media loading...)")) {
                Intent intent = ImagePreviewActivity.createIntent(CommentAdapter.this.activity, (String) contentView.getTag(), true);
                CommentAdapter.this.activity.startActivity(intent);
            }
        }

        private void onLikeImageClick(View v) {
            sendLike((String) v.getTag());
        }

        private void onLikeButtonClick(View v) {
            // Toggles the image control too, so both controls show the like; the id comes from the
            // button's tag.
            likeImage.toggle();
            sendLike((String) v.getTag());
        }

        private void sendLike(String commentId) {
            // The flag is cleared in both callbacks, so only one request per holder is
            // outstanding.
            if(pending) return;
            pending = true;

            VipForumLikeTask task = new VipForumLikeTask(CommentAdapter.this.thread.id, commentId);
            task.setListener(new VipForumLikeTask.Listener() {
                @Override
                public void onComplete() {
                    pending = false;
                    // Every comment with the same id is marked liked, and its count is raised
                    // locally by one without reading the count back from the server.
                    for (Comment c : CommentAdapter.this.items) {
                        if (commentId.equals(c.id)) {
                            c.liked = true;
                            c.likeCount++;
                        }
                    }
                    // Rebinding runs bindLikes, which now disables both controls.
                    notifyItemChanged(getAdapterPosition());
                }

                @Override
                public void onError(String errorMessage) {
                    pending = false;
                    // Only the message is shown; the comment's state is left unchanged.
                    UiUtils.showToast(CommentAdapter.this.activity, errorMessage, Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }

        private void bindListeners() {
            likeImage.setOnClickListener(this::onLikeImageClick);
            likeButton.setOnClickListener(this::onLikeButtonClick);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Long presses on the content view get no menu.
            if (v.getId() == contentView.getId()) {
                return;
            }
            if(contentView.getTag() == null) {
                // The group is the adapter position and the item id is the view id, so a menu
                // handler can find the row. Copy is offered only for non-image content.
                menu.add(this.getAdapterPosition(), v.getId(), 0, "Copy");
            }
            // Relies on bindContent having stored a Boolean here: Delete for the current user's
            // comments, Report for others.
            if((Boolean)timeView.getTag())
                menu.add(this.getAdapterPosition(), v.getId(), 0, "Delete");
            else
                menu.add(this.getAdapterPosition(), v.getId(), 0, "Report");
        }
    }
}
