/*
 * Posts a comment on a ponder post and, once the server accepts it, records it in PonderCache and
 * tells the registered callback. send builds a form POST whose headers and fields are read when
 * Volley runs the request, and the task itself receives the outcome. After a success the post is
 * flagged, and the number of trailing comments by the current user decides whether the callback
 * runs at once or after a delay.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PonderCache;
import app.core.AppContext;
import app.data.PlainRecord;
import app.data.PonderPost;
import app.model.MessageKind;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class AddPonderComment extends BaseRequestTask<String> {
    public interface AddCommentCallback extends ErrorListener {
        void onCommentAdded(PlainRecord comment);
    }

    private String ponderId;
    private String text;
    private MessageKind convoType;
    private AddCommentCallback listener;

    public AddPonderComment(String ponderId, String text, MessageKind convoType) {
        this.ponderId = ponderId;
        this.text = text;
        this.convoType = convoType;
    }

    private void notifyResult(PlainRecord comment) {
        if (listener != null)
            listener.onCommentAdded(comment);
    }

    @Override
    public void send() {
        // The task is passed as both success and error listener, so the server reply lands in
        // onResponse and failures go to the error listener registered through setListener.
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/paradiseponder_addcomment", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                // Fields are built when Volley asks for them, so the current user id is read when
                // the request runs rather than in the constructor.
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("pid", ponderId);
                p.put("text", text);
                p.put("convoType", MessageKind.toTag(convoType));
                return p;
            }
        };
        // A 16-second timeout with one retry and a zero backoff multiplier gives at most two
        // attempts of 16 seconds each.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The response body becomes the second PlainRecord argument, beside the post id, the
        // current user, the sent text and the message kind.
        final PlainRecord comment = new PlainRecord(ponderId, result, ContactCache.getInstance().getCurrentUserId(), text, convoType);
        PonderCache.getInstance().addComment(comment);
        PonderCache.getInstance().setFlagged(ponderId, true);
        PonderPost post = PonderCache.getInstance().findPonder(ponderId);
        // Example: a count of 4 defers the callback through runAfterDelay, while a count of 3 or
        // fewer calls it immediately.
        int cnt = PonderCache.getInstance().countTrailingOwnComments(post);
        if (cnt > 3)
            runAfterDelay(() -> notifyResult(comment));
        else if (listener != null)
            listener.onCommentAdded(comment);
    }

    /**
     * Registers the same object for errors in the base task and for success here; success is only
     * reported once this has been called.
     */
    public void setListener(AddCommentCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
