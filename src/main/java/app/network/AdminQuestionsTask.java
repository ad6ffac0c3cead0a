/*
 * Fetches question threads from an admin endpoint, optionally narrowed to one username, and hands
 * them to a listener as (user, text) pairs. send() posts the form. onResponse parses the JSON
 * array or reports a generic error. Failures of the request itself go through the base class's
 * error path.
 */
package app.network;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.core.AppContext;

public class AdminQuestionsTask extends BaseRequestTask<String> {
    public interface AdminQuestionsListener extends BaseRequestTask.ErrorListener {
        void onQuestions(ArrayList<Pair<String, String>> questions);
        @Override
        void onError(String error);
    }

    private String username;
    private AdminQuestionsListener listener;

    public AdminQuestionsTask(String username) {
        this.username = username;
    }

    @Override
    public void send() {
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/admingetquestions", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());

                // A null or empty username leaves the parameter out entirely instead of sending it
                // empty.
                if (username != null && username.length() > 0)
                    params.put("username", username);

                return params;
            }
        };
        // 9-second timeout and one retry at the same timeout, since the backoff multiplier is 0.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        try {
            // Recovers UTF-8 text from Volley's ISO-8859-1 fallback decoding by turning the string
            // back into its original bytes.
            response = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            JSONArray chats = new JSONArray(response);
            ArrayList<Pair<String, String>> questions = new ArrayList<>();

            for (int i = 0; i < chats.length(); i++) {
                JSONObject thread = chats.getJSONObject(i);

                // Each element must be an object with "u" and "t". "u" is kept as is and only "t"
                // is unescaped. A missing key throws and fails the whole batch, not just that
                // entry.
                questions.add(new Pair<>(thread.getString("u"), ChatText.unescapeUnicode(thread.getString("t"))));
            }

            if (listener != null)
                listener.onQuestions(questions);
        }
        catch (Exception ex) {
            // Parse failures are not logged here; the listener only receives the generic message.
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(AdminQuestionsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
