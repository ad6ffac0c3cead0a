/*
 * Reuses the comment thread adapter for the Ponder section by overriding its four section fields
 * and its like request.
 */
package app.comments;

import androidx.appcompat.app.AppCompatActivity;

import adapter.CommentAdapter;
import app.cache.PonderCache;
import app.data.Message;
import app.model.MessageType;
import app.model.ScreenType;
import app.model.UserRelation;
import app.network.PonderLike;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Answer thread of a Ponder: the Tips comment thread on the Ponder section, an answer liked through
 * the Ponder request.
 */
public class CommentsAdapter extends CommentAdapter {
    public CommentsAdapter(AppCompatActivity activity, String threadId, ArrayList<? extends Message> items, String originalPosterId) {
        super(activity, threadId, items, originalPosterId);
        // These assignments run after the parent constructor and replace the Tips defaults set by
        // the field initializers. Those initializers have still fetched the Tips DataStore
        // instance once.
        screen = ScreenType.Ponder;
        postCache = PonderCache.getInstance();
        relation = UserRelation.PonderUser;
        topic = MessageType.PonderMessage;
    }

    @Override
    protected void sendLike(String commentId, Runnable liked, Consumer<String> failed) {
        // The callback wiring is the same as the parent's, but the like goes through PonderLike
        // for this thread and comment.
        PonderLike task = new PonderLike(threadId, commentId);
        task.setListener(new PonderLike.LikeListener() {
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
