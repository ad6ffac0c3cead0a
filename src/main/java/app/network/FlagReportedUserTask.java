/*
 * Posts a flag about a user, made up of the target name and an option, to the user-flag endpoint.
 * On success the reply body is discarded and only onFlagged is called. No cache or store is
 * touched.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class FlagReportedUserTask extends BaseRequestTask<String> {
    private String option;
    private String tousername;
    private FlagReportedUserCallback callback;

    /**
     * The parameters come as tousername first and then option.
     */
    public FlagReportedUserTask(String tousername, String option) {
        this.option = option;
        this.tousername = tousername;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/adminflagreportedusers", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FlagReportedUserTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The sender id is read when Volley builds the body.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("tousername", tousername);
                data.put("option", option);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and a fixed timeout, so at most two 9 second
        // attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        if (callback != null)
            callback.onFlagged();
    }

    /**
     * The callback also receives the base class's error reports.
     */
    public void setCallback(FlagReportedUserCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface FlagReportedUserCallback extends BaseRequestTask.ErrorListener {
        void onFlagged();
    }

}
