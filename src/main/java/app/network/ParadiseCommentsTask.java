/*
 * Loads one page of comments for a tip and stores them in the DataStore. send() posts the tip id
 * and a paging offset. onResponse parses each comment object into a PostEntry and marks it liked
 * from the locally kept action metadata. It then replaces the stored comments for that tip and
 * passes the same list to the listener.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.data.ActionMeta;
import app.model.MessageKind;
import app.data.PostEntry;
import app.data.TipsPost;
import app.core.AppContext;

public class ParadiseCommentsTask extends BaseRequestTask<String> {
    public interface ParadiseCommentsListener extends BaseRequestTask.ErrorListener {
        void onComments(ArrayList<PostEntry> comments);
        @Override
        void onError(String error);
    }

    private String pid;
    /**
     * Sent unchanged as the page start; this class does no paging arithmetic itself.
     */
    private int offset;
    private ParadiseCommentsListener listener;

    public ParadiseCommentsTask(String pid, int offset) {
        this.pid = pid;
        this.offset = offset;
    }

    @Override
    public void send() {
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/paradisetips_getcomments", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", pid);
                params.put("offset", String.valueOf(offset));
                return params;
            }
        };
        // 16-second timeout with one retry at the same timeout, so a failure can take about 32
        // seconds to surface.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        try {
            response = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(response);

            ArrayList<PostEntry> comments = new ArrayList<>();
            // Fetched once before the loop so each comment's liked flag is a map lookup by cid.
            HashMap<String, ActionMeta> entryMetas = DataStore.getInstance().getActionMetas();
            TipsPost parentPost = DataStore.getInstance().findTip(pid);

            // If the tip is not in the DataStore, the loop never runs, and an empty list is stored
            // and delivered whatever the server sent.
            for (int i = 0; i < arr.length() && parentPost != null; i++) {
                JSONObject comment = arr.getJSONObject(i);

                // Every key read here is required. One missing or mistyped field throws, so the
                // whole page goes to onError and nothing is stored.
                String cid = comment.getString("cid");
                String sender = comment.getString("u");
                String text = comment.getString("txt");
                long time = comment.getLong("time");
                MessageKind kind = MessageKind.fromTag(comment.getString("type"));
                int likes = comment.getInt("like");
                int pinned = comment.getInt("pin");
                // liked is true only when metadata exists for this cid and marks it liked;
                // otherwise it is false.
                boolean liked = entryMetas.containsKey(cid) && entryMetas.get(cid).liked;

                PostEntry entry = new PostEntry(
                        pid,
                        cid,
                        sender,
                        text,
                        kind,
                        time,
                        likes,
                        liked,
                        pinned
                );

                comments.add(entry);
            }

            // Runs only after every comment has parsed, so the stored list is never a partial
            // page.
            DataStore.getInstance().setComments(pid, comments);

            if (listener != null)
                listener.onComments(comments);
        }
        catch (Exception ex) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(ParadiseCommentsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
