/*
 * Loads one page of posts for topicId, starting at offset, and parses each JSON element into a
 * Post2. Each post is put into SectionCache as soon as it is parsed, and the full list goes to the
 * listener. Any parse failure ends the loop and sends a generic error instead of a list.
 */
package app.forum;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.toolbox.StringRequest;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.MessageKind;
import app.data.Post2;
import app.cache.SectionCache;

public class VipForumGetPostsTask extends BaseRequestTask<String>{
    private String topicId;
    private Listener listener;
    /**
     * Sent as a decimal string in the offset field.
     */
    private int offset;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onResult(ArrayList<Post2> posts);
    }

    public VipForumGetPostsTask(String topicId, int offset) {
        this.topicId = topicId;
        this.offset = offset;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumgetposts",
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
                params.put("topicID", topicId);
                params.put("offset", String.valueOf(offset));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String post) {
        ArrayList<Post2> posts = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(post);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // Each element needs the keys u, title, txt, pid, type, time, like and cc; the
                // topic comes from this task, not from the reply.
                Post2 p = new Post2(o.getString("u"), o.getString("title"), o.getString("txt"), topicId, o.getString("pid"), MessageKind.fromTag(o.getString("type")));
                // timestamp and createdAt both start at the server's time value. For example, time
                // 5000 sets both to 5000.
                p.timestamp = p.createdAt = o.getLong("time");
                p.likeCount = o.getInt("like");
                // count takes the cc field, the only place in this package where a post gets that
                // number from the server.
                p.count = o.getInt("cc");
                // Caching happens inside the loop, so if a later element fails to parse, the posts
                // before it stay cached while the listener gets only the error.
                SectionCache.getInstance().putSection(p);
                posts.add(p);
            }
        } catch (Exception e) {
            if (listener != null) listener.onError("Something went wrong. Please try again later.");
            return;
        }
        // A reply of "[]" gives an empty list through onResult, not an error.
        if (listener != null) listener.onResult(posts);
    }

    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
