/*
 * Fetches four counters for one question and hands them to the callback as a string map.
 * onResponse re-decodes the reply, parses it as a JSON object and copies the directed, responses,
 * reports and available fields. Any failure along the way, such as malformed JSON or a missing
 * field, becomes a generic onError message instead of stats.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class FetchQuestionStatsTask extends BaseRequestTask<String> {
    private String qid;
    private FetchQuestionStatsCallback callback;

    public FetchQuestionStatsTask(String qid) {
        this.qid = qid;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/question_getstat", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FetchQuestionStatsTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The sender id is read when Volley builds the body.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("qid", qid);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and no backoff: at most two 9 second attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        try {
            // The text is turned back into ISO-8859-1 bytes and decoded as UTF-8. This recovers
            // UTF-8 text from a string that Volley decoded as Latin-1, its default when the
            // response declares no charset.
            JSONObject json = new JSONObject(new String(response.getBytes (StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8));
            HashMap<String, String> stats = new HashMap<String, String>();
            // getString throws when a key is absent, so all four fields must be present; otherwise
            // the callback gets onError instead of a partial map.
            stats.put("directed", json.getString("directed"));
            stats.put("responses", json.getString("responses"));
            stats.put("reports", json.getString("reports"));
            stats.put("available", json.getString("available"));
            if (callback != null)
                callback.onStats(stats);
        } catch (Exception e) {
            if (callback != null)
                callback.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setCallback(FetchQuestionStatsCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface FetchQuestionStatsCallback extends BaseRequestTask.ErrorListener {
        void onStats(HashMap<String, String> stats);
        /**
         * This is the inherited error method, redeclared here so it shows as part of this
         * callback's contract.
         */
        @Override
        void onError(String errorString);
    }
}
