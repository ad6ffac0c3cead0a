/*
 * Reports a post, or one of its comments when a cid is given, and records locally that the item
 * was reported. The constructor copies the post's body and audience from PulseCache so they travel
 * with the report. send() then short-circuits for an item already marked reported, refuses while
 * UserPrefs says reporting is blocked, or queues the POST. onResponse marks the cached action
 * record as reported and adds a reporting time to UserPrefs. It runs after a server reply and also
 * when the item was already reported.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.PulseCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.data.AnonymousComment;
import app.model.Tab;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class PulseReportTask extends BaseRequestTask<String> {
    public interface PulseReportListener extends ErrorListener { void onDone(); @Override void onError(String error); }
    private String pid, cid, scope, postText, reason, cText;
    private PulseReportListener callback;

    public PulseReportTask(String pid2, String cid2, String reason2) {
        super();
        this.pid = pid2;
        this.cid = cid2;
        this.reason = reason2;
        AnonymousComment conversation = PulseCache.getInstance().findPulse(pid2);
        // When the post is not cached, a single space is sent for both postText and scope.
        this.postText = conversation != null ? conversation.body : " ";
        this.scope = conversation != null ? conversation.audience.toString() : " ";
    }

    /**
     * Comment-report variant that also sends the comment text as cText.
     */
    public PulseReportTask(String pid2, String cid2, String cText2, String reason2) {
        this(pid2, cid2, reason2);
        this.cText = cText2;
    }

    @Override
    public void send() {
        String content;
        PulseCache instance = PulseCache.getInstance();
        // The cache key is the comment id when reporting a comment, otherwise the post id;
        // onResponse makes the same choice.
        if (this.cid != null) {
            content = this.cid;
        } else {
            content = this.pid;
        }
        // Already reported: no request is made, but onResponse still runs, so another reporting
        // time is recorded and onDone fires.
        if (instance.getPulseItem(content).reported) {
            onResponse("");
        } else if (UserPrefs.getInstance().isReportingBlocked()) {
            // The listener is called here without a null check, so setCallback must come before
            // send() whenever reporting may be blocked.
            this.callback.onError("Error: Previous reports still being reviewed.");
        } else {
            Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/pulse_report", this, this) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                    params.put("postText", PulseReportTask.this.postText);
                    params.put("scope", PulseReportTask.this.scope);
                    params.put("reason", PulseReportTask.this.reason);
                    // pid, cid and cText are added only when non-null; postText, scope and reason
                    // are always put.
                    if (PulseReportTask.this.pid != null) {
                        params.put("pid", PulseReportTask.this.pid);
                    }
                    if (PulseReportTask.this.cid != null) {
                        params.put("cid", PulseReportTask.this.cid);
                    }
                    if (PulseReportTask.this.cText != null) {
                        params.put("cText", PulseReportTask.this.cText);
                    }
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return PulseReportTask.this.authHeaders();
                }
            };
            // 9 second timeout with one retry at the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0.0f));
            AppContext.getInstance().addRequest(request);
        }
    }

    @Override
    public void onResponse(String response) {
        ActionMeta meta;
        if (this.cid != null) {
            meta = new ActionMeta(this.cid, Tab.Pulse);
        } else {
            meta = new ActionMeta(this.pid, Tab.Pulse);
        }
        // Only the reported flag is set on this fresh record before it is merged into the draft
        // actions.
        meta.reported = true;
        PulseCache.getInstance().mergeDraft(meta);
        UserPrefs.getInstance().addReportingTime(ChatText.nowMillis());
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    public void setCallback(PulseReportListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
