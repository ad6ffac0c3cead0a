/*
 * Adds a comment to an existing tip and reflects it in the local store once the server confirms.
 * send() posts the tip id, the text and the conversation type. onResponse wraps the reply and the
 * sent text in a PostEntry, adds it to the store and refreshes the parent tip. It then notifies
 * the callback either at once or through runAfterDelay, depending on how many of the user's own
 * comments trail the tip.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.core.AppContext;
import app.data.PostEntry;
import app.data.TipsPost;
import app.model.MessageKind;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class AddTipCommentTask extends BaseRequestTask<String> {
    public interface AddTipCommentCallback extends BaseRequestTask.ErrorListener {
        void onAdded(PostEntry postEntry);
    }
    private String tipId;
    private String text;
    private MessageKind convoType;
    private AddTipCommentCallback callback;
    public AddTipCommentTask(String pid, String text, MessageKind convoType) {
        this.tipId = pid;
        this.text = text;
        this.convoType = convoType;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/paradisetips_addcomment", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return AddTipCommentTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The user id is read when Volley builds the body, that is, at send time.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("pid", tipId);
                data.put("text", text);
                data.put("convoType", MessageKind.toTag(convoType));
                return data;
            }
        };
        // At most two attempts, each with a fixed 16 second timeout, because the backoff
        // multiplier is zero.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // The server reply becomes the entry's second constructor argument, alongside the tip id,
        // the current user and the text that was sent.
        final PostEntry postEntry = new PostEntry(tipId, response, ContactCache.getInstance().getCurrentUserId(), text, convoType);
        DataStore.getInstance().addComment(postEntry);
        DataStore.getInstance().refreshPost(tipId);
        final TipsPost tip = DataStore.getInstance().findTip(tipId);
        // with more than three comments the callback is deferred
        if (DataStore.getInstance().countTrailingOwnComments(tip) > 3)
            runAfterDelay(new Runnable() {
                public void run() {
                    // The field is read when the runnable runs, so a callback replaced or cleared
                    // during the delay is the one used or skipped.
                    if (callback != null)
                        callback.onAdded(postEntry);
                }
            });
        else if (callback != null)
            callback.onAdded(postEntry);
    }

    /**
     * One object receives both the error reports from the base class and the onAdded success call.
     */
    public void setCallback(AddTipCommentCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

}
