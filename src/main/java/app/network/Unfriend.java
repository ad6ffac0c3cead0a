/*
 * Unlike the form tasks, this class builds its own Volley POST. The headers come from authHeaders,
 * and the form holds the current user, the target username and the option. The request is added to
 * AppContext's queue, with this task as both its success and error listener. When onResponse runs,
 * the contact is removed from ContactCache and the listener is told; the body is not read.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

/**
 * Removes a friend, or with option "pending" cancels or declines a pending request. Once the
 * server agrees, the contact is removed locally.
 */
public class Unfriend extends BaseRequestTask<String> {
    public interface UnfriendListener extends ErrorListener {
        void onSuccess();
    }

    private final String username;
    private final String option;
    private UnfriendListener listener;

    public Unfriend(String username) {
        // The one-argument form uses the option "friend".
        this(username, "friend");
    }

    public Unfriend(String username, String option) {
        this.username = username;
        this.option = option;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://service.example/user_unfriend", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                // getParams runs when Volley builds the body, so the sender is whoever is the
                // current user at send time, not at construction.
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("tousername", username);
                p.put("option", option);
                return p;
            }
        };
        // Volley waits 9000 ms and retries once. With a backoff multiplier of 0, the retry keeps
        // the same timeout instead of a longer one.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String response) {
        // The contact is removed only after the server replies. On an error the local contact
        // stays.
        ContactCache.getInstance().removeContact(username);
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(UnfriendListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
