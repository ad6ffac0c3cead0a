/*
 * Shows tip posts in a RecyclerView: the adapter binds each TipsPost's counts and its like, save,
 * pin and menu state into a TipViewHolder. The holder turns clicks into network tasks (like,
 * delete, edit, report) and opens comments, profiles and sharing. Holders read and change the
 * adapter's shared tips list by adapter position, then ask the adapter to rebind, remove or
 * refresh rows. One voice player is tracked across all rows, so loading audio in one row releases
 * the previous row's player.
 */
package tips.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.UIViewSocial.MyShineButton;
import co.ralvovel.ralvovel.ui.UIViewSocial.PostViewHolder;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialEditDialog;
import co.ralvovel.ralvovel.ui.paradise.tips.comments.TipsCommentsActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.UiUtils;

import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.data.TipsPost;
import app.data.UserProfile;

import app.messaging2.ProfileClickListener;

import app.model.ScreenType;
import app.model.UserRelation;

import app.network.DeleteParadiseTipTask;
import app.network.EditParadiseTipTask;
import app.network.LikeTip;
import app.network.ReportTip;

import java.util.ArrayList;
import java.util.regex.Pattern;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

/**
 * The list is held by reference, not copied, so the activity's list and the adapter see the same
 * additions and removals.
 */
public class TipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<TipsPost> tips;

    /**
     * Menu entries for the user's own posts and for others' posts; bindMenu picks one per row.
     */
    private ArrayAdapter<String> selfMenuAdapter;
    private ArrayAdapter<String> otherMenuAdapter;
    /**
     * The player of the row whose audio was last loaded. It is kept across rows so it can be
     * released when another row loads audio or when releaseVoicePlayer is called.
     */
    private VoicePlayerView voicePlayer;

    public TipsAdapter(AppCompatActivity activity, ArrayList<TipsPost> tipPosts) {
        this.tips = tipPosts;

        initMenuAdapters(activity);
    }

    private void initMenuAdapters(AppCompatActivity context) {
        otherMenuAdapter = new ArrayAdapter<>(context,
                R.layout.support_simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.social_more_other_menu));

        otherMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

        selfMenuAdapter = new ArrayAdapter<>(context,
                R.layout.support_simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.social_more_self_menu));

        selfMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

        // Special users get the others' menu on their own posts as well, so both fields point to
        // one adapter.
        if (ContactCache.isSpecialUser()) {
            selfMenuAdapter = otherMenuAdapter;
        }
    }

    /**
     * Both branches store the post id on the menu and the author id (post.summary) on meLabel.
     * Only the user's own posts show the "me" text, and the blank text clears what a recycled
     * holder showed before.
     */
    private void bindMenu(TipViewHolder viewHolder, TipsPost post, boolean mine) {
        if (mine) {
            viewHolder.moreMenu.setAdapter(selfMenuAdapter);
            // post.postId is stored as the menu tag. deleteTip, reportTip and onReport read it
            // back as the post id.
            viewHolder.moreMenu.setTag(post.postId);
            viewHolder.meLabel.setText(R.string.me);
            viewHolder.meLabel.setTag(post.summary);
        } else {
            viewHolder.moreMenu.setAdapter(otherMenuAdapter);
            viewHolder.moreMenu.setTag(post.postId);
            viewHolder.meLabel.setText("");
            viewHolder.meLabel.setTag(post.summary);
        }
    }

    /**
     * Returns null for a position at or past the end instead of throwing; a negative position
     * still reaches tips.get.
     */
    public TipsPost getItem(int position) {
        if (position < tips.size())
            return tips.get(position);
        else
            return null;
    }

    /**
     * Inserts at the top and notifies only that row, so the existing rows shift down without a
     * full rebind.
     */
    public void addTip(TipsPost post) {
        tips.add(0, post);
        notifyItemInserted(0);
    }

    /**
     * Swaps in the new list reference and rebinds every row.
     */
    public void setTips(ArrayList<TipsPost> tips) {
        this.tips = tips;
        super.notifyDataSetChanged();
    }

    /**
     * Called by the owner to free the last loaded player; clearing it lets togglePlayback start
     * fresh.
     */
    public void releaseVoicePlayer() {
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TipViewHolder viewHolder = (TipViewHolder) holder;
        TipsPost tipPost = getItem(position);
        // bindPost runs first, and each control below is set on both branches, so values from a
        // recycled row never remain.
        viewHolder.bindPost(viewHolder.itemView.getContext(), tipPost, ScreenType.ParadiseTips, DataStore.getInstance(), position);

        // A score of 0 or less shows no number, e.g. 5 shows "5", while 0 or -2 shows blank.
        if (tipPost.score > 0) {
            viewHolder.likeCount.setText(String.valueOf(tipPost.score));
        } else {
            viewHolder.likeCount.setText("");
        }

        // update like button view
        if (!tipPost.pinned) {
            viewHolder.likeButton.setTag(tipPost.postId);
            // Starts unchecked on every bind; toggleLike's callbacks rebind the row after each
            // request.
            viewHolder.likeButton.setChecked(false);
            viewHolder.likeButton.setEnabled(true);
            viewHolder.likeCount.setTag(tipPost.postId);
            viewHolder.likeCount.setEnabled(true);
        } else {
            // update like button view
            viewHolder.likeButton.setChecked(true);
            // Disabled for pinned tips, so neither the button nor the count can start toggleLike.
            viewHolder.likeButton.setEnabled(false);
            viewHolder.likeCount.setEnabled(false);
        }

        // votes
        if (tipPost.votes > 0) {
            // votes is shown as the count beside the comment button; 0 or less shows blank.
            viewHolder.commentCount.setText(String.valueOf(tipPost.votes));
        } else {
            viewHolder.commentCount.setText("");
        }

        // Update comment button and comment counts
        viewHolder.commentButton.setTag(tipPost.postId);

        // The edited flag picks the highlight colour for the comment button and count;
        // openComments passes the same flag to the comments screen.
        if (tipPost.edited) {
            ColorStateList selectedColour = ContextCompat.getColorStateList(viewHolder.itemView.getContext(), R.color.selectedCell);
            viewHolder.commentButton.setImageTintList(selectedColour);
            viewHolder.commentCount.setTextColor(viewHolder.itemView.getContext().getColor(R.color.selectedCell));
        } else {
            // Show as unselected
            ColorStateList grayColour = ContextCompat.getColorStateList(viewHolder.itemView.getContext(), R.color.button);
            viewHolder.commentButton.setImageTintList(grayColour);
            viewHolder.commentCount.setTextColor(viewHolder.itemView.getContext().getColor(R.color.lightestTextColor));
        }

        viewHolder.saveButton.setChecked(tipPost.favorited);

        // INVISIBLE keeps the pin icon's space, so the row layout does not shift between starred
        // and unstarred tips.
        viewHolder.pinIcon.setVisibility(tipPost.isStarred() ? View.VISIBLE : View.INVISIBLE);

        // Set up more menu
        boolean mine = tipPost.summary.equals(ContactCache.getInstance().getCurrentUserId());
        // A post is the user's own when its summary field equals the current user id.
        bindMenu(viewHolder, tipPost, mine);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View tipView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paradise_tip, parent, false);

        return new TipViewHolder(tipView);
    }

    /**
     * Holder for one tip row. It keeps references to the row's controls and acts on the post at
     * its current adapter position, or on the post id stored in a view tag.
     */
    private class TipViewHolder extends PostViewHolder {
        private final MyShineButton likeButton;

        private final TextView likeCount;
        private final ImageButton commentButton;
        private final TextView commentCount;

        private final MyShineButton saveButton;

        private final ImageView pinIcon;

        private final TextView meLabel;

        /**
         * True while a like request from this holder is running; toggleLike ignores clicks until a
         * callback clears it.
         */
        private boolean pending = false;

        public TipViewHolder(View v) {
            super(v);

            likeButton = (MyShineButton) v.findViewById(R.id.likeBtn);
            likeCount = (TextView) v.findViewById(R.id.likeCount);

            commentButton = (ImageButton) v.findViewById(R.id.commentBtn);
            commentCount = (TextView) v.findViewById(R.id.commentCount);

            saveButton = (MyShineButton) v.findViewById(R.id.saveBtn);

            pinIcon = (ImageView) v.findViewById(R.id.pin);

            meLabel = (TextView) v.findViewById(R.id.isMe);

            // The profile link on the author label is wired only for special users, and the check
            // is repeated at click time.
            if (ContactCache.isSpecialUser()) {
                meLabel.setOnClickListener(new ProfileClickListener() {
                    @Override
                    public void onSingleClick() {
                        if (meLabel.getTag() != null) {
                            if (ContactCache.isSpecialUser()) {
                                String userId = (String) meLabel.getTag();

                                // An unknown author is first added to the contact cache as a
                                // TipsUser with a placeholder name; then the profile opens in
                                // AddReport mode.
                                if (!ContactCache.getInstance().getContacts().containsKey(userId)) {
                                    UserProfile profile = new UserProfile("name", userId, UserRelation.TipsUser);
                                    ContactCache.getInstance().addContact(profile);
                                }

                                Intent profileIntent = ProfileActivity.createIntent(meLabel.getContext(), ProfileActivity.ProfileMode.AddReport, userId);
                                meLabel.getContext().startActivity(profileIntent);
                            }
                        }
                    }

                    @Override
                    public void onDoubleClick() {}
                });
            }

            // Set up comment, like and save buttons
            bindCommentClicks();
            bindLikeClicks();
            bindSaveClick();
        }

        private void openComments(String postId) {
            // The post is looked up by current position to get its edited flag, while the id comes
            // from the comment button's tag.
            int itemValue = getAdapterPosition();
            Post apost = tips.get(itemValue);
            Intent commentsIntent = TipsCommentsActivity.createIntent(itemView.getContext(), postId, apost.edited);
            itemView.getContext().startActivity(commentsIntent);
        }

        private void deleteTip(final DialogInterface dialog, int which) {
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            progressDialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), this.toString());
            // The post id comes from the menu tag set by bindMenu.
            DeleteParadiseTipTask task = new DeleteParadiseTipTask((String) moreMenu.getTag(), null);

            task.setCallback(new DeleteParadiseTipTask.DeleteParadiseTipCallback() {
                @Override
                public void onDeleted() {
                    // On success the progress and confirmation dialogs close before the row is
                    // removed; on error only the progress closes and a toast shows.
                    progressDialog.finishProgress();
                    dialog.dismiss();
                    removeTip();
                }

                @Override
                public void onError(String errorMessage) {
                    progressDialog.finishProgress();
                    UiUtils.showToast(itemView.getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
            });

            task.send();
        }

        private void togglePlayback(final MediaMessage media, View view) {
            // New audio is loaded only when a different media id is loaded. The previous row's
            // player is released unless it is this row's own, and this row becomes the tracked
            // player. Pressing play again on the same media only toggles playback.
            if (!VoicePlayerView.getLoadedMediaID().equals(media.label)) {
                if (voicePlayer != null && voicePlayer != audioPlayer) {
                    voicePlayer.release();
                }

                audioPlayer.setSource(media.toMediaDataSource(), media.getBytes());
                voicePlayer = audioPlayer;
            }

            audioPlayer.togglePlay();
        }

        private void onCommentTextClick(View view){
            openComments((String) commentButton.getTag());
        }

        private void onCommentButtonClick(View view) {
            openComments((String) commentButton.getTag());
        }

        private void onSaveClick(View view) {
            int itemPosition = getAdapterPosition();
            TipsPost post = tips.get(itemPosition);

            // Unsaving clears the flag, removes the favorite and rebinds the row. Saving adds the
            // favorite and, for tips that aren't pinned, also likes them.
            if (post.favorited) {
                post.favorited = false;
                DataStore.getInstance().removeFavorite(post.postId);
                TipsAdapter.this.notifyItemChanged(itemPosition);
            } else {
                DataStore.getInstance().addFavorite(post);

                // Pinned tips already show as liked, so saving stops here without a like request
                // or a rebind.
                if (post.pinned) {
                    return;
                }

                // Saving a tip also likes it
                toggleLike(post.postId);
                // Flips the like button right away, before the request answers.
                likeButton.toggle();
            }

        }

        private void onLikeClick(View view) {
            String postId = (String) view.getTag();
            toggleLike(postId);
        }

        /**
         * Unlike onLikeClick, this also flips the like button, since the click lands on the count
         * and not on the button.
         */
        private void onLikeCountClick(View view) {
            String postId = (String) view.getTag();
            toggleLike(postId);
            likeButton.toggle();
        }

        /**
         * The pending guard drops repeat clicks while a request runs. Both callbacks clear it and
         * rebind the row, so a failed like also restores the button state set by onBindViewHolder.
         */
        private void toggleLike(String postId) {
            if (pending)
                return;

            pending = true;
            LikeTip task = new LikeTip(postId, null);

            task.setListener(new LikeTip.Callback() {
                @Override
                public void onSuccess() {
                    pending = false;
                    TipsAdapter.this.notifyItemChanged(getAdapterPosition());
                }

                @Override
                public void onError(String errorMessage) {
                    pending = false;

                    // reset button
                    TipsAdapter.this.notifyItemChanged(getAdapterPosition());

                    UiUtils.showToast(itemView.getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
            });

            task.send();
        }

        private void bindCommentClicks() {
            commentCount.setOnClickListener(view -> onCommentTextClick(view));
            commentButton.setOnClickListener(view -> onCommentButtonClick(view));
        }

        private void bindSaveClick() {
            saveButton.setOnClickListener(view -> onSaveClick(view));
        }

        private void bindLikeClicks() {
            likeButton.setOnClickListener(view -> onLikeClick(view));
            likeCount.setOnClickListener(view -> onLikeCountClick(view));
        }

        /**
         * Removes by current position from the shared list, so the adapter's list and the caller's
         * list change together.
         */
        private void removeTip() {
            int position = getAdapterPosition();
            tips.remove(position);
            TipsAdapter.this.notifyItemRemoved(position);
        }

        protected void reportTip(String reportReason) {
            final DelayedProgressDialog delayed = new DelayedProgressDialog();
            delayed.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), this.toString());

            // Sends the reason chosen in ReportTipsDialog for the post id in the menu tag; success
            // shows a short toast and an error a long one.
            ReportTip reportTipTask = new ReportTip((String) moreMenu.getTag(), null, reportReason);
            reportTipTask.setListener(new ReportTip.Callback() {
                @Override
                public void onSuccess() {
                    delayed.finishProgress();
                    UiUtils.showToast(itemView.getContext(), "Tip Reported", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(String message) {
                    delayed.finishProgress();
                    UiUtils.showToast(itemView.getContext(), message, Toast.LENGTH_LONG);
                }
            });

            reportTipTask.send();
        }

        @Override
        protected void onDelete() {
            AlertDialog dialog = new AlertDialog.Builder(itemView.getContext()).create();

            dialog.setTitle("Delete Post");
            dialog.setMessage("Permanently delete this post?");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (di, which) -> deleteTip(di, which));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);

            dialog.show();
        }

        @Override
        protected void onEdit() {
            // The timestamp and nowMillis are compared in milliseconds, where 86400000 is 24 × 60
            // × 60 × 1000. A post from 25 hours ago is under the cutoff and gets the warning.
            final Message apost = tips.get(getAdapterPosition());

            // if more than 24 hours old, don't allow edit
            if (apost.timestamp < (ChatText.nowMillis() - 86400000L)) {
                // Show warning
                UiUtils.showInfoDialog(itemView.getContext(), "Not Available", "Posts older than 24 hours cannot be edited.");
            } else {
                SocialEditDialog dialog = new SocialEditDialog();
                // The edit dialog gets the post id, text, media type ordinal and tip length limit,
                // and reports back through this holder's onSubmit.
                Bundle args = new Bundle();
                args.putString("pid", apost.postId);
                args.putString("text", apost.body);
                args.putInt("type", apost.mediaType.ordinal());
                args.putInt("maxLength", itemView.getContext().getResources().getInteger(R.integer.maxTipLength));
                dialog.setArguments(args);
                dialog.setCancelable(false);
                dialog.setListener(this);
                dialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), "Social Edit");
            }
        }

        @Override
        protected void retryDownload(int position) {
            TipsAdapter.this.notifyItemChanged(position);
        }

        @Override
        protected void updateTextLayout() {
            int itemPosition = getAdapterPosition();
            // getAdapterPosition returns -1 (NO_POSITION) when the row has no current position, so
            // out-of-range positions skip linking.
            if (itemPosition >= tips.size() || itemPosition < 0)
                return;

            // Matches one or more # signs followed by letters, digits, hyphens or underscores,
            // e.g. "#beach_day" in "see #beach_day!". Linkify makes each match a link built from
            // the content prefix and the matched text.
            Pattern hashTag = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
            Linkify.addLinks(postText, hashTag, "content://co.ralvovel.ralvovel.ui.paradise.tips.search/");
        }

        /**
         * Called by the SocialEditDialog opened in onEdit; on success the row is rebound at its
         * current position.
         */
        @Override
        public void onSubmit(String postId, String text) {
            final DelayedProgressDialog delayed = new DelayedProgressDialog();
            delayed.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), this.toString());

            EditParadiseTipTask task  = new EditParadiseTipTask(postId, text);
            task.setListener(new EditParadiseTipTask.EditParadiseTipListener() {
                @Override
                public void onSuccess() {
                    delayed.finishProgress();

                    // Refresh view
                    TipsAdapter.this.notifyItemChanged(getAdapterPosition());
                }

                @Override
                public void onError(String error) {
                    delayed.finishProgress();
                    UiUtils.showToast(itemView.getContext(), error, Toast.LENGTH_SHORT);
                }
            });

            task.send();
        }

        @Override
        protected void onReport() {
            // Special users flag instead of reporting. The admin dialog gets only the post id, so
            // its cid argument reads as null, and a successful flag removes the row.
            if (ContactCache.isSpecialUser()) {
                AdminFlagTipsDialog dialog = new AdminFlagTipsDialog();

                Bundle args = new Bundle();
                args.putString("pid", (String) moreMenu.getTag());
                dialog.setArguments(args);
                dialog.setListener(() -> removeTip());
                dialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), "AdminFlagTipsDialog");
            } else {
                ReportTipsDialog dialog = new ReportTipsDialog();
                // Other users get the report dialog, and the reason chosen there is sent by
                // reportTip.
                dialog.setReportCallback(reason -> reportTip(reason));
                dialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), "ReportTipsDialog");
            }
        }

        @Override
        protected void showMedia(MediaMessage media) {
            // Loading the source waits until play is pressed, when the listener calls
            // togglePlayback.
            audioPlayer.setMedia(media.label, media.kind);
            audioPlayer.setPlayListener(view -> togglePlayback(media, view));
        }

        @Override
        protected void onShare() {
            // Shares the post at the current position with the tips notification icon.
            TipsPost post = tips.get(getAdapterPosition());
            super.sharePost(itemView.getContext(), post, R.drawable.notification_tips);
        }

        @Override
        protected void refreshItem() {
            // Rebinds every row, not just this one.
            TipsAdapter.this.notifyDataSetChanged();
        }
    }
}
