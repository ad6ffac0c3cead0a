/*
 * Fetches one page of comments for post pid, starting at offset, and parses the JSON array reply
 * into Comment objects for the listener. Unlike the post loader, it does not put the parsed items
 * into SectionCache. A parse error on any item throws away the whole page and reports a generic
 * message instead.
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
import app.data.Comment;

public class VipForumGetCommentsTask extends BaseRequestTask<String> {
    private String pid;
    private Listener listener;
    /**
     * The offset is sent as a decimal string; what it counts is left to the server.
     */
    private int offset;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onResult(ArrayList<Comment> comments);
    }

    public VipForumGetCommentsTask(String pid, int offset) {
        this.pid = pid;
        this.offset = offset;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumgetcomments",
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
                params.put("offset", String.valueOf(offset));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String comment) {
        ArrayList<Comment> comments = new ArrayList<>();
        try {
            // Each element needs the keys cid, u, txt, type, time and like, and a missing key or a
            // wrong type jumps to the catch. Example: one element with time 1000 and like 2 gives
            // one Comment with createdAt 1000 and likeCount 2. The reply "[]" gives an empty list
            // through onResult.
            JSONArray items = new JSONArray(comment);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // Every comment gets the pid this task was built with, not a value from the reply.
                Comment c = new Comment(pid, o.getString("cid"), o.getString("u"), o.getString("txt"), MessageKind.fromTag(o.getString("type")));
                c.createdAt = o.getLong("time");
                c.likeCount = o.getInt("like");
                comments.add(c);
            }
        } catch (Exception e) {
            // Parse failures call onError directly, while network failures reach the same listener
            // through the base class, since setListener registers it there.
            if (listener != null) listener.onError("Something went wrong. Please try again later.");
            return;
        }
        if (listener != null) listener.onResult(comments);
    }

    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
