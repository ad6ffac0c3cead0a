/*
 * Registers a new push notification id for this device with the server and, on success, stores it,
 * flushes analytics and starts an account sync. The sync is fired without a listener and not
 * awaited, so onSuccess can run before it finishes.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.messaging.Analytics;
import app.cache.ContactCache;
import app.core.AppContext;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class UpdatePushId extends BaseRequestTask<String> {
    public interface PushIdCallback extends ErrorListener {
        void onSuccess();
    }

    private String pushId;
    private PushIdCallback listener;

    public UpdatePushId(String pushId) {
        this.pushId = pushId;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/account_updatepush", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("device", "android");
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("pushID", pushId);
                return p;
            }
        };
        // Nine-second attempts, at most two, with no backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The id is saved only after the server accepts it, and before the follow-up calls run.
        UserPrefs.getInstance().setPushId(pushId);
        Analytics.flush();

        AccountSync task = new AccountSync();
        // With a null listener, the sync's outcome is not passed to any callback from here.
        task.setListener(null);
        task.send();

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(PushIdCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
