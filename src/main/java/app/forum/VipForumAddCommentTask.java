/*
 * Posts a new comment's text and kind on post pid. On success it builds a local Comment from the
 * id the server returns, adds it to SectionCache and then tells the listener. The author recorded
 * locally is whoever the current user is when the response arrives.
 */
package app.forum;

import app.cache.ContactCache;
import app.cache.SectionCache;
import app.core.AppContext;
import app.data.Comment;
import com.android.volley.toolbox.StringRequest;
import app.model.MessageKind;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.Map;

public class VipForumAddCommentTask extends BaseRequestTask<String> {
    private String pid, text;
    private MessageKind convoType;
    private Listener listener;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onCommentAdded(Comment comment);
    }

    public VipForumAddCommentTask(String pid, String text, MessageKind convoType) {
        this.pid = pid;
        this.text = text;
        this.convoType = convoType;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumaddcomment",
                this,
                this
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", pid);
                params.put("text", text);
                // The kind travels as the string from MessageKind.toTag; the comment loader turns
                // it back with MessageKind.fromTag.
                params.put("convoType", MessageKind.toTag(convoType));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String commentId) {
        // The whole response string is used as the comment id, with no parsing, so the body must
        // be the bare id.
        Comment comment = new Comment(pid, commentId, ContactCache.getInstance().getCurrentUserId(), text, convoType);
        // addPart runs before the callback, so a listener that reads SectionCache already sees the
        // new comment.
        SectionCache.getInstance().addPart(comment);

        if (listener != null) {
            listener.onCommentAdded(comment);
        }
    }

    /**
     * The listener set here receives the new Comment on success and error messages through the
     * base class.
     */
    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
