/*
 * Sends a like for post pid, or for comment cid under it when cid is non-empty, and tells the
 * listener once the server answers. No cache is updated here, and the response body is ignored.
 */
package app.forum;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.toolbox.StringRequest;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.Map;

public class VipForumLikeTask extends BaseRequestTask<String> {
    
    public interface Listener extends BaseRequestTask.ErrorListener {
        void onComplete();
    }

    private String pid, cid;
    private Listener listener;

    /**
     * cid may be null or empty when the post itself is being liked.
     */
    public VipForumLikeTask(String pid, String cid) {
        this.pid = pid;
        this.cid = cid;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumlike",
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

                // Null and empty cid are both treated as absent, so a cid of "" likes the post
                // itself.
                if (cid != null && cid.length() > 0) {
                    params.put("cid", cid);
                }

                return params;
            }
        };

        // 9 s timeout with one retry at the same timeout, since the form is small.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String response) {
        boolean like = cid != null && cid.length() > 0;

        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * The same listener gets completion here and errors through the base class.
     */
    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
