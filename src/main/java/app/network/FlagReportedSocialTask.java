/*
 * Posts a flag for a tip, identified by pid, with an option and a social value, to the socials
 * flag endpoint. The reply is ignored and no local state changes; success only calls onFlagged.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class FlagReportedSocialTask extends BaseRequestTask<String> {
    private String tipId;
    private String option;
    private String social;
    private FlagReportedSocialCallback callback;

    public FlagReportedSocialTask(String pid, String option, String social) {
        // The pid argument is stored as tipId and sent back under the "pid" key.
        this.tipId = pid;
        this.option = option;
        this.social = social;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/adminflagreportedsocials", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FlagReportedSocialTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The sender id is read when Volley builds the body, at send time.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("pid", tipId);
                data.put("option", option);
                data.put("social", social);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and no backoff, so at most two attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        if (callback != null)
            callback.onFlagged();
    }

    /**
     * A single callback object handles both the error path and onFlagged.
     */
    public void setCallback(FlagReportedSocialCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }
    public interface FlagReportedSocialCallback extends BaseRequestTask.ErrorListener {
        void onFlagged();
    }
}
