/*
 * Sends a request to block another user's ponder posts to the backend and, once the server
 * answers, records the change in the local contact cache. The caller builds the task, attaches a
 * listener with setListener, then calls send. The Volley queue then calls onResponse on this same
 * object, because it is passed as both listeners. onResponse updates the cache before it notifies
 * the listener.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.ActionMeta;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.model.Tab;

public class BlockPonderTask extends BaseRequestTask<String> {

    public interface BlockPonderListener extends ErrorListener {
        void onSuccess();
    }

    private BlockPonderListener listener;

    private String option;
    private String toUsername;

    public BlockPonderTask(String option, String toUserName) {
        this.option = option;
        // Lower-casing here gives the request and the cache entry in onResponse the same key. A
        // null name throws at construction.
        this.toUsername = toUserName.toLowerCase();
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/paradiseponder_block", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("option", option);
                params.put("tousername", toUsername);
                return params;
            }
        };
        // 9000 ms timeout, one retry, and a backoff multiplier of zero.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // The cache entry is keyed by the target user and marked for the Profile tab, with
        // toggleFlagA applied for the Ponder tab.
        ActionMeta action = new ActionMeta(toUsername, Tab.Profile);
        action.toggleFlagA(Tab.Ponder);
        ContactCache.getInstance().upsertProfile(action);

        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Registers the listener with the base class for errors and keeps a typed reference for
     * onSuccess. Without it, onResponse notifies nobody.
     */
    public void setListener(BlockPonderListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
