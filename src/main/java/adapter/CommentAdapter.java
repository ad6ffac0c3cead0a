/*
 * Adapts a RecyclerView of a post followed by its comments. The view type 0 row is bound as a
 * header from the post cache, and every other row is bound as the comment one index lower. The
 * four public section fields are read when rows are bound and when a like is sent, so a subclass
 * that sets them in its constructor moves the whole thread to its own section. sendLike is the
 * request hook such a subclass overrides. A like is sent asynchronously and changes the comment in
 * place only when the request reports success.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.PostCache;
import app.cache.UiUtils;
import app.data.Message;
import app.model.MessageType;
import app.model.ScreenType;
import app.model.UserRelation;
import app.network.LikeTip;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialCommentAdapter;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Comment thread of a Tip: the post as header row, then its comments. The like controls of a row
 * like that comment. screen, postCache, relation and topic name the section the thread belongs to.
 */
public class CommentAdapter extends SocialCommentAdapter {
    /**
     * These are the Tips section defaults. They are plain public fields, so a subclass or a caller
     * can replace them before rows are bound.
     */
    public ScreenType screen = ScreenType.ParadiseTips;
    public PostCache postCache = DataStore.getInstance();
    public UserRelation relation = UserRelation.TipsUser;
    public MessageType topic = MessageType.TipsMessage;

    public CommentAdapter(AppCompatActivity activity, String threadId, ArrayList<? extends Message> items, String originalPosterId) {
        super(activity, threadId, items, originalPosterId);
    }

    /**
     * Takes an item index (adapter position minus the header row); the caller names the type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Message> T getItem(int index) {
        // The cast is unchecked here, so a wrong target type fails with a ClassCastException where
        // the caller stores the result, not inside this method.
        return (T) getItemAt(index);
    }

    public void setItems(ArrayList<? extends Message> comments) {
        items = comments;
        // assignSlots runs on the new list before the full refresh, so the redraw sees its result.
        assignSlots();
        notifyDataSetChanged();
    }

    public void setComments(ArrayList<? extends Message> comments) {
        setItems(comments);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0)
            return new MediaViewHolder(inflater.inflate(R.layout.item_paradise_comment_header, parent, false));
        return new CommentHolder(inflater.inflate(R.layout.item_paradise_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {
            ((MediaViewHolder) holder).bind(postCache.getPost(threadId), screen, postCache, position);
            return;
        }
        super.onBindViewHolder(holder, position);
        // Adapter position 1 holds comment 0, because position 0 is the header row.
        Message comment = getItemAt(position - 1);
        CommentHolder commentHolder = (CommentHolder) holder;
        // The boolean passed to bindContent is true when the comment's summary equals the
        // signed-in user's id.
        bindContent(commentHolder, comment, comment.summary.equals(ContactCache.getInstance().getCurrentUserId()), screen, postCache, position);
        commentHolder.bindClicks();
    }

    public class CommentHolder extends CommentViewHolder {
        public CommentHolder(android.view.View itemView) {
            super(itemView);
        }

        void bindClicks() {
            bindAvatarClicks(relation, topic);
        }

        /**
         * Likes the comment whose id the like controls carry; the row shows it once the server
         * agrees.
         */
        @Override
        protected void openProfile(String commentId) {
            // The index is captured before the request is sent, so both callbacks act on the
            // position the row had when it was clicked, even if the holder is rebound meanwhile.
            int index = getAdapterPosition() - 1;
            sendLike(commentId, () -> {
                Message comment = getItemAt(index);
                // The pinned check stops a second success for the same comment from raising score
                // again. A null item is skipped, but its row is still redrawn.
                if (comment != null && !comment.pinned) {
                    comment.pinned = true;
                    comment.score++;
                }
                // Both callbacks add the header row back to turn the item index into an adapter
                // position.
                notifyItemChanged(index + 1);
            }, message -> {
                notifyItemChanged(index + 1);
                UiUtils.showToast(activity, message, Toast.LENGTH_SHORT);
            });
        }
    }

    /** Sends the like of one comment through this section's request. */
    protected void sendLike(String commentId, Runnable liked, Consumer<String> failed) {
        LikeTip task = new LikeTip(threadId, commentId);
        task.setListener(new LikeTip.Callback() {
            @Override
            public void onSuccess() {
                liked.run();
            }

            @Override
            public void onError(String message) {
                failed.accept(message);
            }
        });
        task.send();
    }
}
