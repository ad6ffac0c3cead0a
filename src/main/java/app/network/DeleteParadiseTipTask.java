/*
 * Deletes either a whole tip or a single comment under it, depending on whether a comment id was
 * given. The same null test on cid decides both the request body and the local removal. A null cid
 * removes post pid, while a non-null cid removes comment cid under pid.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class DeleteParadiseTipTask extends BaseRequestTask<String> {
    private String pid;
    private String cid;
    private DeleteParadiseTipCallback callback;

    public DeleteParadiseTipTask(String pid, String cid) {
        this.pid = pid;
        this.cid = cid;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/paradisetips_delete", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return DeleteParadiseTipTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("pid", pid);
                // With a null cid the key is left out of the body entirely, rather than sent as an
                // empty value.
                if (cid != null)
                    data.put("cid", cid);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and no backoff, so at most two attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // Local removal runs only on the success path, so after a failed request the store still
        // holds the post or comment.
        if (cid != null)
            DataStore.getInstance().removeComment(pid, cid);
        else
            DataStore.getInstance().removePost(pid);
        if (callback != null)
            callback.onDeleted();
    }

    /**
     * The callback is also registered as the error listener, so both outcomes reach it.
     */
    public void setCallback(DeleteParadiseTipCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface DeleteParadiseTipCallback extends BaseRequestTask.ErrorListener {
        void onDeleted();
    }

}
