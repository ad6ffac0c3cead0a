/*
 * Posts a flag request naming a target user, with an option and a reason, to the question-flag
 * endpoint. The response body is ignored, and nothing is changed locally. Success only triggers
 * onFlagged on the callback.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class FlagReportedQuestionTask extends BaseRequestTask<String> {
    private String tousername;
    private String reason;
    private String option;
    private FlagReportedQuestionCallback callback;

    /**
     * The parameter order is tousername, option, reason, which differs from the field order, so
     * callers must pass option before reason.
     */
    public FlagReportedQuestionTask(String tousername, String option, String reason) {
        this.tousername = tousername;
        this.reason = reason;
        this.option = option;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/adminflagreportedquestionshelper", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FlagReportedQuestionTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The sender id is read when Volley builds the body, at send time.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("tousername", tousername);
                data.put("reason", reason);
                data.put("option", option);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and a zero backoff multiplier, so at most two
        // attempts of 9 seconds each.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        if (callback != null)
            callback.onFlagged();
    }

    /**
     * The callback is registered as the error listener as well, so failures reach the same object.
     */
    public void setCallback(FlagReportedQuestionCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }
    public interface FlagReportedQuestionCallback extends BaseRequestTask.ErrorListener {
        void onFlagged();
    }
}
