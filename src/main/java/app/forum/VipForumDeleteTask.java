/*
 * Deletes a post or, when cid is given, one comment under it. After the server answers, it removes
 * the same item from SectionCache so the local data matches, then notifies the listener. The
 * request and the cache update both test cid for null, so they always target the same item.
 */
package app.forum;

import app.cache.ContactCache;
import app.cache.SectionCache;
import app.core.AppContext;
import com.android.volley.toolbox.StringRequest;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.Map;

public class VipForumDeleteTask extends BaseRequestTask<String> {
    private String pid, cid;
    private Listener listener;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onComplete();
    }

    public VipForumDeleteTask(String pid, String cid) {
        this.pid = pid;
        this.cid = cid;
    }
    
    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumdelete",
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

                // With a null cid no cid field is sent and the whole post is the target.
                if (cid != null) {
                    params.put("cid", cid);
                }

                return params;
            }
        };

        // 9 s timeout, one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String response) {

        // An empty but non-null cid still counts as a comment delete here, whereas
        // VipForumLikeTask treats an empty cid as absent.
        if (cid != null) {
            SectionCache.getInstance().removePart(pid, cid);
        } else {
            SectionCache.getInstance().removeSection(pid);
        }

        if (listener != null) {
            listener.onComplete();
        }
    }

    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
