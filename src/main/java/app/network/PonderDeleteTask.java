/*
 * Deletes either a whole ponder post or one comment on it, depending on whether a comment id was
 * given. After the server answers, the deletion is mirrored in PonderCache. The same null test on
 * commentId picks both the request parameters and the cache call, so the two always agree.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PonderCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class PonderDeleteTask extends BaseRequestTask<String> {

    public interface PonderDeleteListener extends ErrorListener {
        void onSuccess();
    }

    private PonderDeleteListener listener;

    private String pid;
    private String commentId;

    public PonderDeleteTask(String pid, String commentId) {
        this.pid = pid;
        this.commentId = commentId;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/paradiseponder_delete", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", pid);
                // With a null comment id, the "cid" field is omitted, which makes the request a
                // post deletion.
                if (commentId != null) {
                    params.put("cid", commentId);
                }
                return params;
            }
        };
        // 9000 ms timeout, one retry, no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // Runs only after the server responds, so a failed request leaves the cached post or
        // comment in place.
        if (commentId != null) {
            PonderCache.getInstance().removeComment(pid, commentId);
        } else {
            PonderCache.getInstance().removePost(pid);
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void setListener(PonderDeleteListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
