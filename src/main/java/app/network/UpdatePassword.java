/*
 * Changes the account password on the server and, after success, updates the locally cached
 * password entry. The new password travels as a POST form field beside the current user id.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class UpdatePassword extends BaseRequestTask<String> {
    public interface PasswordCallback extends ErrorListener {
        void onSuccess();
    }

    private String password;
    private PasswordCallback listener;

    public UpdatePassword(String password) {
        this.password = password;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/account_updatepassword", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("password", password);
                return p;
            }
        };
        // Nine-second attempts with one retry and no backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // Only the fixed string "x" is cached, never the password that was sent.
        UserPrefs.getInstance().cache.setPassword("x");
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * Registers the same object for the inherited error path and for onSuccess.
     */
    public void setListener(PasswordCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
