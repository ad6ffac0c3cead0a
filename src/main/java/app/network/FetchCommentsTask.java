/*
 * Loads one page of comments for a post by POSTing the current user id, the post id and an offset,
 * then turns the JSON array reply into PlainRecord objects. send() queues the request through
 * AppContext, and Volley later calls onResponse. onResponse parses the page, stores it in
 * PonderCache under the post id, bumps that post's counter and hands the list to the listener.
 * Like flags come from the action records PonderCache already holds. Any exception while parsing
 * or caching is reported through onError instead.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PonderCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.data.PlainRecord;
import app.data.PonderPost;
import app.model.MessageKind;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchCommentsTask extends BaseRequestTask<String> {
    public interface FetchCommentsListener extends ErrorListener { void onLoaded(ArrayList<PlainRecord> replies); @Override void onError(String error); }
    private String pid;
    private int offset;
    private FetchCommentsListener callback;

    public FetchCommentsTask(String pid2, int offset2) {
        super();
        this.pid = pid2;
        this.offset = offset2;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/paradiseponder_getcomments", this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", FetchCommentsTask.this.pid);
                params.put("offset", String.valueOf(FetchCommentsTask.this.offset));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return FetchCommentsTask.this.authHeaders();
            }
        };
        // 16 second timeout with one retry; the 0 backoff multiplier keeps the retry at the same
        // 16 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0.0f));
        AppContext.getInstance().addRequest(request);
    }

    @Override
    public void onResponse(String response) {
        try {
            // Re-encodes each char as one ISO-8859-1 byte and decodes those bytes as UTF-8. A body
            // whose UTF-8 bytes were read as Latin-1 characters thus comes back as the intended
            // text; e.g. the two chars Ã© become é.
            JSONArray comments = new JSONArray(new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            ArrayList<PlainRecord> newComments = new ArrayList<>();
            HashMap<String, ActionMeta> actions = PonderCache.getInstance().getPonderItems();
            // When the post is not in PonderCache the loop condition fails at once. An empty list
            // is then still stored, the counter still incremented and onLoaded still called.
            PonderPost conv = PonderCache.getInstance().findPonder(this.pid);
            for (int i = 0; i < comments.length() && conv != null; i++) {
                JSONObject comment = comments.getJSONObject(i);
                // Every key read here is required: a missing one throws JSONException, which drops
                // the whole page, leaves the cache untouched and reports the generic error.
                String commentId = comment.getString("cid");
                String author = comment.getString("u");
                String text = comment.getString("txt");
                long time = comment.getLong("time");
                MessageKind messageKind = MessageKind.fromTag(comment.getString("type"));
                int likeCount = comment.getInt("like");
                int pinnedLevel = comment.getInt("pin");
                // A comment counts as liked only when an action record exists for its cid and that
                // record has liked set.
                newComments.add(new PlainRecord(this.pid, commentId, author, text, messageKind, time, likeCount, actions.containsKey(commentId) && actions.get(commentId).liked, pinnedLevel));
            }
            PonderCache.getInstance().setComments(this.pid, newComments);
            PonderCache.getInstance().incrementCounter(this.pid);
            if (this.callback != null) {
                this.callback.onLoaded(newComments);
            }
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            }
        }
    }

    /**
     * Registers the listener both here and with the base class. Without a listener, results are
     * still cached but nobody is told.
     */
    public void setCallback(FetchCommentsListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
