/*
 * Sends a POST that names a post (pid), an optional comment (cid) and an integer options value,
 * then tells the listener once the server answers. send builds the request and puts it on the
 * app-wide queue held by AppContext. A successful reply arrives at onResponse, and failures go
 * through the error listener that setListener registers with the base class. The response body
 * itself is never read.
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

public class AdminVipForumTask extends BaseRequestTask<String> {

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onComplete();
    }

    /**
     * pid is sent twice, once as-is and once reduced by ContactCache.firstSegment into the
     * username field; cid may be null.
     */
    private String pid, cid;
    private int options;
    private Listener listener;

    public AdminVipForumTask(String pid, String cid, int options) {
        this.pid = pid;
        this.cid = cid;
        this.options = options;
    }

    @Override
    public void send() {
        // Method 1 is POST in Volley. The task itself is passed as both the success listener and
        // the error listener.
        Request<String> request = new StringRequest(
                1,
                "https://api.example/adminvipforum",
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
                params.put("username", ContactCache.firstSegment(pid));
                params.put("options", String.valueOf(options));
                params.put("pid", pid);

                // cid is optional: when it is null the field is simply left out of the form.
                if (cid != null) {
                    params.put("cid", cid);
                }

                return params;
            }
        };

        // Uses a 9000 ms timeout with one retry. The zero backoff multiplier keeps the retry at
        // the same 9 s timeout, so a request makes at most two attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * The same object serves both paths, so one listener hears completion and errors. A task that
     * is sent without a listener drops its result silently.
     */
    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
