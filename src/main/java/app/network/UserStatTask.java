/*
 * Gets three activity counters for one user, answering from ContactCache when possible and from
 * the server otherwise. The static useCache flag ties all instances together: an error handled
 * here turns cache reads off for the next send, and any response turns them back on. Error
 * reporting replaces the base class's message with its own through shouldSuppressError.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import app.data.ActivityProfile;
import app.cache.ContactCache;
import app.core.AppContext;

public class UserStatTask extends BaseRequestTask<String> {
    public interface UserStatListener extends BaseRequestTask.ErrorListener {
        void onStats(ActivityProfile stats);
        @Override
        void onError(String error);
    }

    /**
     * Static, so shared by every UserStatTask; a failure in one instance makes the next send from
     * any instance skip the cache.
     */
    private static boolean useCache = true;
    private String username;
    private UserStatListener listener;

    public UserStatTask(String username) {
        this.username = username;
    }

    @Override
    public void send() {
        ActivityProfile cachedStats = ContactCache.getInstance().getProvider(username);

        // A cache hit calls the listener synchronously inside send(), so the listener must be set
        // before send() for this path to report anything.
        if (useCache && cachedStats != null) {
            if (listener != null)
                listener.onStats(cachedStats);

            return;
        }

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/question_getuserstat", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("tousername", username);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    protected boolean shouldSuppressError(VolleyError response) {
        // Runs from deliverError only when a listener is registered, after the possible 2-second
        // delay, so with no listener useCache keeps its value.
        useCache = false;

        if (listener != null)
            listener.onError("Connection failure, please ensure internet connection is active.");

        // Returning true stops deliverError from sending a second message.
        return true;
    }

    @Override
    public void onResponse(String response) {
        try {
            // Set before parsing, so even a body that fails to parse turns cache reads back on.
            useCache = true;

            response = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

            JSONObject stats = new JSONObject(response);

            // Missing keys default to 0, so {"rep":5} gives 5, 0, 0. A key that is present but not
            // an integer throws and ends in onError.
            ActivityProfile activityStats = new ActivityProfile(
                    stats.has("rep") ? stats.getInt("rep") : 0,
                    stats.has("thx") ? stats.getInt("thx") : 0,
                    stats.has("tre") ? stats.getInt("tre") : 0
            );

            // Stored so later sends can be answered from the cache while useCache is true.
            ContactCache.getInstance().registerProvider(username, activityStats);

            if (listener != null) {
                listener.onStats(activityStats);
            }
        }
        catch (Exception ex) {
            if (listener != null) {
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            }
        }
    }

    public void setListener(UserStatListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
