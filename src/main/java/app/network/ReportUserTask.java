/*
 * Reports another user and marks the local profile as reported. Non-admins can report a given user
 * only once; admins have no such limit. send() has three outcomes: an immediate error while
 * reporting is blocked, a POST to the report endpoint, or a direct call to onResponse for a
 * profile a non-admin has already reported. onResponse upserts a Profile action record for the
 * username, adds a reporting time and tells the listener.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.model.Tab;
import app.model.VoteState;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class ReportUserTask extends BaseRequestTask<String> {
    public interface ReportUserListener extends ErrorListener { void onDone(); @Override void onError(String error); }
    private String reportedUsername, reason;
    private ReportUserListener callback;

    public ReportUserTask(String reportedUsername, String reason) {
        super();
        this.reportedUsername = reportedUsername;
        this.reason = reason;
    }

    @Override
    public void send() {
        // Admins skip the already-reported check; anyone else goes to the network only when the
        // cached profile is not yet reported. The reporting block is checked only inside this
        // branch.
        if (ContactCache.isAdmin() || !ContactCache.getInstance().getProfile(this.reportedUsername).reported) {
            if (UserPrefs.getInstance().isReportingBlocked()) {
                ReportUserListener listener = this.callback;
                // No null check here, so a listener must be set before send() while reporting may
                // be blocked.
                listener.onError("Error: Previous reports still being reviewed.");
                return;
            }
            Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/user_report", this, this) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                    params.put("reportusername", ReportUserTask.this.reportedUsername);
                    params.put("reason", ReportUserTask.this.reason);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return ReportUserTask.this.authHeaders();
                }
            };
            // 9 second timeout with one retry at the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0.0f));
            AppContext.getInstance().addRequest(request);
            return;
        }
        // Already reported: treated as success without a request, so the reporting time is still
        // recorded and onDone fires.
        onResponse("");
    }

    @Override
    public void onResponse(String response) {
        ContactCache.getInstance().upsertProfile(new ActionMeta(this.reportedUsername, Tab.Profile, false, true, VoteState.NONE, false, 0));
        UserPrefs.getInstance().addReportingTime(ChatText.nowMillis());
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    public void setCallback(ReportUserListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
