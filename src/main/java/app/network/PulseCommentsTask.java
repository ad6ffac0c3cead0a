/*
 * Fetches the comments of one pulse post and turns each JSON row into an AnonymousReply. The list
 * is stored in PulseCache under the post id and handed to the listener. Each comment's liked state
 * comes from the cached pulse items, and its anonymity from the cached post. The post must
 * therefore already be in PulseCache for any comment to be kept.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ContactCache;
import app.cache.PulseCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.data.AnonymousReply;
import app.data.Message;
import app.data.UserProfile;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.model.MessageKind;
import app.model.UserRelation;

public class PulseCommentsTask extends BaseRequestTask<String> {

    public interface PulseCommentsListener extends ErrorListener {
        @Override
        void onError(String msg);
        void onComments(ArrayList<AnonymousReply> comments);
    }

    private PulseCommentsListener listener;

    private String pid;

    public PulseCommentsTask(String pid) {
        this.pid = pid;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(Request.Method.POST, "https://backend.example/pulse_getcomments", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", pid);
                return params;
            }
        };
        // Longer 16000 ms timeout than most tasks, with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {
        try {
            // the body arrives as ISO-8859-1 and is re-decoded as UTF-8
            JSONArray rows = new JSONArray(new String(resp.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8));

            ArrayList<AnonymousReply> comments = new ArrayList<>();
            HashMap<String, ActionMeta> pulseItems = PulseCache.getInstance().getPulseItems();

            // A null result makes the loop below run zero times, so an empty list is cached and
            // delivered.
            Message post = PulseCache.getInstance().findPulse(pid);

            for (int i = 0; i < rows.length() && post != null; i++) {
                JSONObject jObj = rows.getJSONObject(i);

                // Each of these keys is required. A missing one throws, and the catch below
                // reports a generic error without caching anything.
                String cid = jObj.getString("cid");
                String username = jObj.getString("u");
                String message = jObj.getString("txt");
                long timestamp = jObj.getLong("time");
                MessageKind messageKind = MessageKind.fromTag(jObj.getString("type"));
                int likes = jObj.getInt("like");
                int likeLimit = jObj.getInt("pin");

                boolean liked = false;
                // Comments not yet in the pulse items map start as not liked.
                if (pulseItems.containsKey(cid)) {
                    liked = pulseItems.get(cid).liked;
                }

                // On an anonymous post, every commenter is registered as a PulseUser contact.
                if (post.anonymous) {
                    ContactCache.getInstance().addContact(new UserProfile(username, UserRelation.PulseUser));
                }

                comments.add(new AnonymousReply(pid, cid, username, message, messageKind, post.anonymous, timestamp, likes, liked, likeLimit));
            }

            // Replaces the cached comments only after every row has parsed.
            PulseCache.getInstance().setComments(pid, comments);

            if (listener != null) {
                listener.onComments(comments);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            }
        }
    }

    /**
     * Registers the listener for base-class errors and keeps it for the comments callback.
     */
    public void setListener(PulseCommentsListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
