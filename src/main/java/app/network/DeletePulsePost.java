/*
 * Deletes either a whole pulse post or a single comment on it, and applies the same removal to
 * PulseCache once the server confirms. A null comment id selects the whole post in both the
 * request and the local update, so the two stay in step.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PulseCache;
import app.core.AppContext;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class DeletePulsePost extends BaseRequestTask<String> {
    public interface DeleteCallback extends ErrorListener {
        void onSuccess();
    }

    private String postId;
    private String commentId;
    private DeleteCallback listener;

    public DeletePulsePost(String postId, String commentId) {
        this.postId = postId;
        this.commentId = commentId;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/pulse_delete", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("pid", postId);
                // With no comment id the cid field is omitted entirely, which makes the request
                // address the post itself.
                if (commentId != null)
                    p.put("cid", commentId);
                return p;
            }
        };
        // Nine-second attempts, at most two, with no backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // Mirrors the branch in getParams: a comment id removes only that comment, and null
        // removes the post.
        if (commentId != null)
            PulseCache.getInstance().removeComment(postId, commentId);
        else
            PulseCache.getInstance().removePost(postId);

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(DeleteCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
