/*
 * Feeds a RecyclerView from a list of AnonymousComment posts. Adapter position 0 is always the
 * new-post cell, so list index i appears at adapter position i + 1 and every holder converts back
 * with position - 1. Binding fills in the counts, the like state, the profile image and a per-post
 * menu whose spinner tag holds the post id, which delete and report later read back. Holder
 * callbacks run network tasks for like, edit, delete and report, then rebind or remove their own
 * row. New posts enter at the top through addPost, which may then trim an older post by the same
 * poster.
 */
package co.ralvovel.ralvovel.ui.pulse;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.UIViewSocial.MyShineButton;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialEditDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;
import co.ralvovel.ralvovel.ui.pulse.comments.PulseCommentsActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PulseCache;
import app.cache.UiUtils;

import app.data.AnonymousComment;
import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.data.UserProfile;

import dialogs.ReportPulseDialog;

import app.messaging2.ProfileClickListener;

import app.model.ActionType;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.ScreenType;
import app.model.UserRelation;

import app.network.DeletePulsePost;
import app.network.ImageLoadRequest;
import app.network.PulseEditTask;
import app.network.PulseLikeTask;
import app.network.PulseReportTask;

import app.settings.UserPrefs;

import java.util.ArrayList;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

/**
 * Adapter for the pulse feed. Position 0 is the new-post cell ({@link NewPostViewHolder NewPostViewHolder}),
 * every other position is a single post ({@link PostViewHolder PostViewHolder}).
 */

public class PulseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used as the context for inflation, resources, dialogs and starting activities.
     */
    private final FragmentActivity fragment;
    /**
     * Shared with every holder, which maps its adapter position into this list with position - 1;
     * setPosts replaces the whole reference.
     */
    private ArrayList<AnonymousComment> posts;
    /**
     * Menu entries for the user's own posts; initMenuAdapters replaces this with the other-posts
     * adapter for admins.
     */
    private ArrayAdapter<String> selfMenuAdapter;
    private ArrayAdapter<String> otherMenuAdapter;

    /**
     * Player of the voice message that was started last.
     */
    private VoicePlayerView currentPlayer;

    /**
     * The given list is stored by reference, so changes made here are seen by the caller and the
     * reverse.
     */
    public PulseAdapter( FragmentActivity fragment, ArrayList<AnonymousComment> posts) {
        this.fragment = fragment;
        this.posts = posts;

        initMenuAdapters();
    }


    /**
     * Skips the allowed number of the poster's World posts after the new one at index 0
     * and removes the next one found.
     */
    private void removePost(String pid, AudienceGroup audienceGroup) {
        // Only a World audience triggers trimming; any other audience returns without changing the
        // list.
        if (audienceGroup == AudienceGroup.World) {
            // queueLength counts down once for each older post by the same poster, and the match
            // that finds it at 1 or less is removed. With a limit of 3, the first match goes 3→2
            // and the second 2→1, and the third is removed, leaving the new post plus two older
            // ones.
            int queueLength = UserPrefs.getInstance().getPulseLimit();
            // Starts at 1 to skip the post just inserted at index 0. A match compares summary,
            // which holds the poster id, against pid, and each older post's own audience is not
            // checked. At most one post is removed per call.
            for (int i = 1; i < posts.size(); i++) {
                if (posts.get(i).summary.equals(pid)) {
                    if (queueLength <= 1) {
                        PulseCache.getInstance().removePost(posts.get(i).postId);
                        // The removed post's media type decides how the RecyclerView is told about
                        // the change.
                        MessageKind type = posts.remove(i).mediaType;

                        if (type == MessageKind.Image) {
                            notifyDataSetChanged();
                        }
                        else if (type == MessageKind.Text) {
                            // List index i is adapter position i + 1 because of the new-post cell.
                            notifyItemRemoved(i + 1);
                        }
                        else if (type == MessageKind.Audio) {
                            notifyDataSetChanged();
                        }
                        return;
                    } else {
                        queueLength--;
                    }
                }
            }
        }
    }


    /**
     * Both menus use the same row and dropdown layouts and differ only in their string arrays.
     */
    private void initMenuAdapters() {
        otherMenuAdapter = new ArrayAdapter<>(fragment,
                R.layout.support_simple_spinner_dropdown_item, fragment.getResources().getStringArray(R.array.social_more_other_menu));
        otherMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

        selfMenuAdapter = new ArrayAdapter<>(fragment,
                R.layout.support_simple_spinner_dropdown_item, fragment.getResources().getStringArray(R.array.social_more_self_menu));
        selfMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

        // For admins, their own posts get the same menu entries as other users' posts.
        if (ContactCache.isAdmin()) {
            selfMenuAdapter = otherMenuAdapter;
        }
    }

    /**
     * Both branches store the post id as the spinner tag, and onDeleteConfirmed, onReport and
     * reportPost read it back as the post id.
     */
    private void bindMenuSpinner(PostViewHolder holder, AnonymousComment comment, boolean selfPost) {
        if (selfPost) {
            holder.moreMenu.setAdapter(selfMenuAdapter);
            holder.moreMenu.setTag(comment.postId);
        } else {
            holder.moreMenu.setAdapter(otherMenuAdapter);
            holder.moreMenu.setTag(comment.postId);
        }
    }

    /**
     * profileVisible receives the post's anonymous field from bindPost. When it is true, the mood
     * icon is shown beside a contact picture. When it is false, the emotion's category icon takes
     * the profile slot and the mood icon is hidden.
     */
    private void bindProfileImage(PostViewHolder holder, final String userID, boolean profileVisible, boolean selfPost, Emotion emotion) {
        if (profileVisible) {
            holder.moodImage.setVisibility(View.VISIBLE);
            holder.moodImage.setImageResource(PulseCache.getCategoryIcon(emotion));

            UserProfile userProfile = ContactCache.getInstance().getContacts().get(userID);
            // A poster missing from the contact cache gets the default picture and no download.
            if (userProfile == null) {
                holder.profileImage.setImageResource(R.drawable.ic_default_profile_small);
            } else {
                Bitmap bmp = ContactCache.getInstance().getBitmap(userProfile.username, true);
                if (bmp == null) {
                    holder.profileImage.setImageResource(R.drawable.ic_default_profile_small);

                    // For the user's own post a missing picture is not fetched, and the default
                    // picture stays.
                    if (!selfPost) {
                        ImageLoadRequest task = new ImageLoadRequest(userProfile.username, ImageFormat.PNG, ScreenType.Profile);
                        task.setListener(new ImageLoadRequest.ImageLoadListener() {
                            @Override
                            public void onError(String errorMessage) {
                            }

                            @Override
                            public void onBitmap(Bitmap bitmap) {
                                if (bitmap != null) {
                                    ContactCache.getInstance().setBitmap(userID, bitmap, ImageFormat.PNG);
                                    // The holder may be rebound to another post while the request
                                    // runs, so the picture is applied only if its current post
                                    // still shows a profile and has the same poster. A position of
                                    // 0 (the new-post cell) or -1 (no position) yields no post.
                                    int pos = holder.getAdapterPosition();
                                    AnonymousComment current = pos > 0 ? getPost(pos - 1) : null;
                                    if (current != null && current.anonymous && userID.equals(current.summary)) {
                                        holder.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(fragment.getResources(), bitmap, 2.0f));
                                    }
                                }
                            }
                        });
                        task.send();
                    }

                } else {
                    holder.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(fragment.getResources(), bmp, 2.0f));
                }
            }
        } else {
            holder.moodImage.setVisibility(View.GONE);
            holder.profileImage.setImageResource(PulseCache.getCategoryIcon(emotion));
        }
    }


    /**
     * @param position index in the post list
     * @return the post at that index, or null if the index is past the end of the list
     */
    public AnonymousComment getPost(int position) {
        // An index at or past the size returns null instead of throwing; a negative index still
        // reaches posts.get, which throws.
        if (position < posts.size()) {
            return posts.get(position);
        } else {
            return null;
        }
    }

    public void addPost(AnonymousComment comment) {
        // Inserted at list index 0, which is adapter position 1, just below the new-post cell.
        posts.add(0, comment);
        notifyItemInserted(1);

        // Runs after the insert, so the new post sits at index 0, which removePost skips.
        removePost(comment.summary, comment.audience);
    }

    public void setPosts(ArrayList<AnonymousComment> posts) {
        // Rebinds every row, because the whole list may differ.
        this.posts = posts;
        super.notifyDataSetChanged();
    }

    public void bindPost(PostViewHolder holder, AnonymousComment comment) {
        // The base holder binds the text and media and returns whether the text was shortened,
        // which means the see-more button is needed.
        boolean showSeeMore = holder.bindPost(fragment, comment, ScreenType.Pulse, PulseCache.getInstance(), holder.getAdapterPosition());

        if (showSeeMore) {
            holder.seeMoreButton.setVisibility(View.VISIBLE);
        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }

        // A post is the user's own when its summary equals the current user's id. This decides the
        // "me" label, whether a missing picture is fetched and which menu is offered.
        boolean selfPost = comment.summary.equals(ContactCache.getInstance().getCurrentUserId());

        // INVISIBLE rather than GONE keeps the label's space in the layout.
        holder.isMeLabel.setVisibility(selfPost? View.VISIBLE : View.INVISIBLE);
        bindProfileImage(holder, comment.summary, comment.anonymous, selfPost, comment.emotion);

        /* set likes label */
        if (comment.score > 0) {
            // score is passed twice, once to choose the plural form and once as the format
            // argument; a score of zero or less clears the label.
            holder.likeCountView.setText(fragment.getResources().getQuantityString(R.plurals.likeCount, comment.score, comment.score));
        } else {
            holder.likeCountView.setText("");
        }

        // When pinned is false, the like controls are reset and tagged with the post id for
        // toggleLike. When it is true, they show as already checked and refuse taps. Both branches
        // set every state because holders are recycled across posts.
        if (!comment.pinned) {
            holder.likeShineButton.setTag(comment.postId);
            holder.likeShineButton.setChecked(false);
            holder.likeShineButton.setEnabled(true);

            holder.likeButton.setTag(comment.postId);
            holder.likeButton.setTextColor(fragment.getColor(R.color.button));
            holder.likeButton.setEnabled(true);
        } else {
            holder.likeShineButton.setChecked(true);
            holder.likeShineButton.setEnabled(false);

            holder.likeButton.setTextColor(fragment.getColor(R.color.selectedCell));
            holder.likeButton.setEnabled(false);
        }

        // votes serves as the comment count, and zero or less clears the label.
        if (comment.votes > 0) {
            holder.commentCountView.setText(fragment.getResources().getQuantityString(R.plurals.commentCount, comment.votes, comment.votes));
        } else {
            holder.commentCountView.setText("");
        }

        // openComments reads this tag as the post id for both comment controls.
        holder.commentButton.setTag(comment.postId);

        // Here edited only recolours the comment count; openComments also passes the same field to
        // the comments screen.
        if (comment.edited) {
            holder.commentCountView.setTextColor(fragment.getColor(R.color.selectedCell));
        } else {
            holder.commentCountView.setTextColor(fragment.getColor(R.color.lightestTextColor));
        }

        bindMenuSpinner(holder, comment, selfPost);

        // The pin icon follows isStarred(), which is separate from the pinned field used for the
        // like state.
        holder.pinImage.setVisibility(comment.isStarred() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // One extra row holds the new-post cell, so an empty list still shows that cell.
        return posts.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The new-post cell has nothing to bind, and post rows map adapter position to list index
        // by subtracting one.
        if (holder instanceof PostViewHolder) {
            bindPost((PostViewHolder) holder, getPost(position - 1));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types come from getItemViewType: 0 for position 0 and 1 for every other
        // position.
        if (viewType == 1) {
            View view = fragment.getLayoutInflater().inflate(R.layout.item_pulse_post, parent, false);
            return new PostViewHolder(view);
        } else if (viewType == 0) {
            View view = fragment.getLayoutInflater().inflate(R.layout.fragment_pulse_new_cell, parent, false);

            return new NewPostViewHolder(view);
        }

        // Reached only for a type that getItemViewType never returns.
        throw new RuntimeException("there is no type that matches " + viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * An inner class, so its handlers can reach the enclosing adapter's posts, fragment and
     * currentPlayer. Each handler finds its post from getAdapterPosition() - 1 when the event
     * fires, not when the row is bound.
     */
    private class PostViewHolder extends co.ralvovel.ralvovel.ui.UIViewSocial.PostViewHolder {
        private final ImageView pinImage;
        private final ImageView profileImage;
        private final ImageView moodImage;
        private final TextView isMeLabel;

        private final Button seeMoreButton;

        private final MyShineButton likeShineButton;
        private final Button likeButton;
        private final TextView likeCountView;

        private final Button commentButton;
        private final TextView commentCountView;

        /**
         * Set while a like request is running, so that further taps are ignored.
         */
        private boolean likeInProgress = false;

        /**
         * Listeners are attached once here and read the post id from view tags or the current
         * position, so they stay correct after the holder is rebound.
         */
        public PostViewHolder(View view) {
            super(view);

            pinImage = view.findViewById(R.id.pin);

            profileImage = view.findViewById(R.id.profileImage);
            moodImage = view.findViewById(R.id.moodImage);
            isMeLabel = view.findViewById(R.id.isME);
            setProfileClickListener();

            seeMoreButton = view.findViewById(R.id.seeMore);
            seeMoreButton.setOnClickListener(this::onPostTextClicked);

            likeShineButton = view.findViewById(R.id.pulseLikeImg);
            likeButton = view.findViewById(R.id.pulseLike);
            likeCountView = view.findViewById(R.id.pulseLikeCount);
            setLikeListeners();

            commentButton = view.findViewById(R.id.pulseComment);
            commentCountView = view.findViewById(R.id.pulseCommentCount);
            setCommentListeners();
        }

        /**
         * Passes the post's edited field along with its id. Opening comments also clears the pulse
         * badge and calls ListenerHub.channelReply for the Pulse action with false.
         */
        private void openComments(String pid) {
            int position = getAdapterPosition();
            Post post = posts.get(position - 1);
            Intent intent = PulseCommentsActivity.createIntent(fragment, pid, post.edited);
            fragment.startActivity(intent);
            UserPrefs.getInstance().setBadgingPulse(false);
            ListenerHub.channelReply(ActionType.Pulse, false);
        }

        private void onCommentsCountClicked(View view) {
            // The count label carries no tag of its own, so it uses the comment button's tag,
            // which bindPost sets to the post id.
            openComments((String) commentButton.getTag());
        }

        private void onCommentButtonClicked(View view) {
            openComments((String) commentButton.getTag());
        }

        private void onProfileImageClicked(View view) {
            messageUser();
        }

        /**
         * Opens the profile dialog for this row's post as a pulse message to a pulse user.
         */
        private void messageUser() {
            int position = getAdapterPosition();
            AnonymousComment post = posts.get(position - 1);

            showProfileDialog(post, MessageType.PulseMessage, UserRelation.PulseUser);
        }

        private void setProfileClickListener() {
            // The click behaviour is chosen once, at construction. For admins a single tap
            // messages the poster and a double tap opens the profile for reporting; for everyone
            // else a tap messages the poster.
            if (ContactCache.isAdmin()) {
                profileImage.setOnClickListener(new ProfileClickListener() {
                    @Override
                    public void onSingleClick() {
                        PostViewHolder.this.messageUser();
                    }

                    @Override
                    public void onDoubleClick() {
                        int position = PostViewHolder.this.getAdapterPosition();
                        Message comment = posts.get(position - 1);

                        // The placeholder contact is added only when none is cached under the
                        // poster id, so an existing contact is left as it is.
                        if (!ContactCache.getInstance().getContacts().containsKey(comment.summary)) {
                            ContactCache.getInstance().addContact(new UserProfile("name", comment.summary, UserRelation.PulseUser));
                        }

                        Intent intent = ProfileActivity.createIntent(PostViewHolder.this.itemView.getContext(), ProfileActivity.ProfileMode.AddReport, comment.summary);
                        PostViewHolder.this.itemView.getContext().startActivity(intent);
                    }
                });
            } else {
                profileImage.setOnClickListener(this::onProfileImageClicked);
            }
        }

        private void onLikeShineClicked(View view) {
            toggleLike((String) view.getTag());
        }

        private void onLikeButtonClicked(View view) {
            toggleLike((String) view.getTag());
            // The shine animation runs whether or not toggleLike actually starts a request.
            likeShineButton.animateShine();
        }

        private void toggleLike(String pid) {
            // Allows one like request per holder at a time, and taps made while a request runs are
            // dropped.
            if (likeInProgress) {
                return;
            }

            likeInProgress = true;
            PulseLikeTask task = new PulseLikeTask(pid, null);
            task.setCallback(new PulseLikeTask.PulseLikeListener() {
                @Override
                public void onDone() {
                    likeInProgress = false;
                    // Rebinding the row lets bindPost redraw the like controls from the post data.
                    PulseAdapter.PostViewHolder.this.getAdapter().notifyItemChanged(PulseAdapter.PostViewHolder.this.getAdapterPosition());
                }

                @Override
                public void onError(String errorMessage) {
                    // The flag is cleared on error as well; otherwise later like taps on this
                    // holder would keep returning early.
                    likeInProgress = false;
                    PulseAdapter.PostViewHolder.this.getAdapter().notifyItemChanged(PulseAdapter.PostViewHolder.this.getAdapterPosition());
                    UiUtils.showToast(fragment, errorMessage, Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }

        private void setCommentListeners() {
            commentCountView.setOnClickListener(this::onCommentsCountClicked);
            commentButton.setOnClickListener(this::onCommentButtonClicked);
        }

        private void setLikeListeners() {
            likeShineButton.setOnClickListener(this::onLikeShineClicked);
            likeButton.setOnClickListener(this::onLikeButtonClicked);
        }

        /**
         * Removes this holder's post from the list.
         */
        private void removeSelf() {
            // Uses the same mapping as binding: position - 1 for the list and the adapter position
            // itself for the notification.
            int position = getAdapterPosition();
            posts.remove(position - 1);
            PulseAdapter.this.notifyItemRemoved(position);
        }

        private void onPostTextClicked(View view) {
            // Expands only when the text has no tag and see-more is showing. The post's hidden
            // field is set to true, the full body replaces the shortened text, and the button is
            // hidden.
            if (postText.getTag() == null && seeMoreButton.getVisibility() == View.VISIBLE) {
                int position = getAdapterPosition();
                AnonymousComment comment = posts.get(position - 1);
                comment.hidden = true;
                postText.setText(comment.body);
                seeMoreButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onDelete() {
            // "Yes" starts the deletion, and "Cancel" has no listener, so it only closes the
            // dialog.
            AlertDialog alert = new AlertDialog.Builder(fragment).create();
            alert.setTitle("Delete Post");
            alert.setMessage("Permanently delete this post?");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", this::onDeleteConfirmed);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            alert.show();
        }

        private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
            // Shown before the request and finished in both callbacks.
            DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            progressDialog.show(fragment.getSupportFragmentManager(), this.toString());

            DeletePulsePost.DeleteCallback callback = new DeletePulsePost.DeleteCallback() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();
                    dialogInterface.dismiss();

                    // The row is removed locally only after the delete task reports success; on
                    // error it stays.
                    removeSelf();
                }

                @Override
                public void onError(String errorMessage) {
                    progressDialog.finishProgress();
                    UiUtils.showToast(fragment, errorMessage, Toast.LENGTH_SHORT);
                }
            };

            // The post id comes from the spinner tag set in bindMenuSpinner.
            DeletePulsePost task = new DeletePulsePost((String) moreMenu.getTag(), null);
            task.setListener(callback);
            task.send();
        }

        @Override
        protected void onEdit() {
            int position = getAdapterPosition();
            Message post = posts.get(position - 1);

            // 86,400,000 ms is 24 hours. A post made 25 hours ago has a timestamp below now -
            // 86,400,000 and gets the info dialog, while one made 23 hours ago opens the editor.
            if (post.timestamp < ChatText.nowMillis() - 86400000L) {
                UiUtils.showInfoDialog(fragment, "Not Available", "Posts older than 24 hours cannot be edited.");
            } else {
                SocialEditDialog dialogFragment = new SocialEditDialog();
                Bundle args = new Bundle();
                args.putString("pid", post.postId);
                args.putString("text", post.body);
                // The media type is passed as its enum ordinal.
                args.putInt("type", post.mediaType.ordinal());
                args.putInt("maxLength", fragment.getResources().getInteger(R.integer.maxConvoInputLength));
                dialogFragment.setArguments(args);
                dialogFragment.setCancelable(false);
                // The dialog reports the edited text back to onSubmit on this holder.
                dialogFragment.setListener(this);
                dialogFragment.show(fragment.getSupportFragmentManager(), "Social Edit");
            }
        }

        @Override
        public void onSubmit(String pid, String text) {
            // The progress dialog closes on both outcomes, and only success rebinds the row.
            DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            progressDialog.show(fragment.getSupportFragmentManager(), this.toString());

            PulseEditTask task = new PulseEditTask(pid, text);
            task.setListener(new PulseEditTask.PulseEditListener() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();

                    PostViewHolder.this.getAdapter().notifyItemChanged(PostViewHolder.this.getAdapterPosition());
                }

                @Override
                public void onError(String errorMessage) {
                    progressDialog.finishProgress();
                    UiUtils.showToast(fragment, errorMessage, Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }

        @Override
        protected void onShare() {
            AnonymousComment comment = posts.get(getAdapterPosition() - 1);

            // The emotion's category icon goes with the shared post.
            super.sharePost(fragment, comment, PulseCache.getCategoryIcon(comment.emotion));
        }

        @Override
        protected void showMedia(MediaMessage m) {
            audioPlayer.setMedia(m.label, m.kind);
            // The listener is set on every bind, so each tap acts on the message currently bound
            // to this holder.
            audioPlayer.setPlayListener(view -> togglePlayback(m, view));
        }

        private void togglePlayback(MediaMessage m, View view) {
            // VoicePlayerView tracks a single loaded media id. When it differs from this message's
            // label, the player started last on another holder is released and this message is
            // loaded into this holder's player. When the id already matches, the tap only toggles
            // playback.
            if (!VoicePlayerView.getLoadedMediaID().equals(m.label)) {
                if (currentPlayer != null && currentPlayer != audioPlayer) {
                    currentPlayer.release();
                }

                audioPlayer.setSource(m.toMediaDataSource(), m.getBytes());
                // currentPlayer lives on the adapter and is shared by every holder.
                currentPlayer = audioPlayer;
            }

            audioPlayer.togglePlay();
        }

        @Override
        protected void refreshItem() {
            // Rebinds all rows, not just this one.
            PulseAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected void retryDownload(int position) {
            // Rebinds only the position that the base holder passes in.
            PulseAdapter.this.notifyItemChanged(position);
        }

        @Override
        protected void updateTextLayout() {
            /* not used in pulse */
        }

        /**
         * Lets the anonymous callbacks reach the adapter through the holder.
         */
        final PulseAdapter getAdapter() {
            return PulseAdapter.this;
        }

        @Override
        protected void onReport() {
            // Admins flag the post through a dialog whose listener removes this row. Other users
            // pick a reason in ReportPulseDialog, which reportPost then sends.
            if (ContactCache.isAdmin()) {
                AdminFlagPulseDialog dialog = new AdminFlagPulseDialog();
                Bundle args = new Bundle();
                args.putString("pid", (String) moreMenu.getTag());
                dialog.setArguments(args);
                dialog.setListener(this::removeSelf);
                dialog.show(fragment.getSupportFragmentManager(), this.toString());
            } else {
                ReportPulseDialog dialog = new ReportPulseDialog();
                dialog.setCallback(this::reportPost);
                dialog.show(fragment.getSupportFragmentManager(), "ReportPulseDialog");
            }
        }

        /**
         * presetText is the reason chosen in the report dialog, and it goes to the report task
         * with the post id from the spinner tag. The row stays in the feed on either outcome.
         */
        public void reportPost(String presetText) {
            DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            progressDialog.show(fragment.getSupportFragmentManager(), this.toString());

            PulseReportTask task = new PulseReportTask((String) moreMenu.getTag(), null, presetText);

            PulseReportTask.PulseReportListener callback = new PulseReportTask.PulseReportListener() {

                @Override
                public void onDone() {
                    progressDialog.finishProgress();
                    UiUtils.showToast(fragment, "Post Reported", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(String errorMessage) {
                    progressDialog.finishProgress();
                    UiUtils.showToast(fragment, errorMessage, Toast.LENGTH_LONG);
                }
            };

            task.setCallback(callback);
            task.send();
        }
    }

    /**
     * Static holder for the new-post cell at position 0; it has no post data, so onBindViewHolder
     * skips it.
     */
    public static class NewPostViewHolder extends RecyclerView.ViewHolder {

        public NewPostViewHolder(View view) {
            super(view);

            view.setOnClickListener(NewPostViewHolder::onNewPostClicked);
        }

        /**
         * A tap on the cell only resets media state through ListenerHub.
         */
        private static void onNewPostClicked(View view) {
            ListenerHub.resetMedia();
        }
    }
}
