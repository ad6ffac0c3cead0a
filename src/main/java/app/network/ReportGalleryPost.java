/*
 * Reports a gallery post with a reason and marks it as reported locally. send checks two local
 * conditions before touching the network. A post already marked reported skips the request and
 * goes straight to onResponse, and a reporting block in UserPrefs ends with an error. Otherwise
 * the report is posted and onResponse records it.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.MediaCache;
import app.cache.ChatText;
import app.core.AppContext;
import app.data.ActionMeta;
import app.model.Tab;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class ReportGalleryPost extends BaseRequestTask<String> {
    public interface ReportCallback extends ErrorListener {
        void onSuccess();

        @Override
        void onError(String errorMessage);
    }

    private String postId;
    private String reason;
    private ReportCallback listener;

    public ReportGalleryPost(String postId, String reason) {
        this.postId = postId;
        this.reason = reason;
    }

    @Override
    public void send() {
        // The short-circuit calls onResponse synchronously, so the caller gets success, and a new
        // reporting time is added, without any request.
        if (MediaCache.getInstance().getGalleryInfo(postId).reported) {
            onResponse("");
            return;
        }
        // This check comes after the reported check, so an already-reported post succeeds even
        // while reporting is blocked.
        if (UserPrefs.getInstance().isReportingBlocked()) {
            listener.onError("Error: Previous reports still being reviewed.");
            return;
        }

        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/usergallery_report", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("pid", postId);
                p.put("reason", reason);
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        ActionMeta actionMeta = new ActionMeta(postId, Tab.Gallery);
        actionMeta.reported = true;
        MediaCache.getInstance().mergeDraft(actionMeta);
        // Each success, including the short-circuit, appends the current time through
        // addReportingTime.
        UserPrefs.getInstance().addReportingTime(ChatText.nowMillis());

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(ReportCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
