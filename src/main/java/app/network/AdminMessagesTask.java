/*
 * Fetches the chat messages stored for one username from an admin endpoint and hands them to a
 * listener as a list of strings. send() queues a form POST. Volley then calls onResponse on
 * success or the inherited onErrorResponse on failure. setListener must run before the reply
 * arrives, because it sets both the success listener and the base class's error listener.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;

import app.backup.ErrorLogger;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.model.LogTag;
import app.core.AppContext;

public class AdminMessagesTask extends BaseRequestTask<String> {
    public interface AdminMessagesListener extends BaseRequestTask.ErrorListener {
        void onMessages(ArrayList<String> messages);
        @Override
        void onError(String error);
    }

    private String username;
    private AdminMessagesListener listener;

    public AdminMessagesTask(String username) {
        this.username = username;
    }

    @Override
    public void send() {
        // Passing this twice makes the task both the success and the error listener of the
        // request.
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/admingetmessages", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("username", username);
                return params;
            }
        };
        // 9-second timeout, one retry, and a backoff multiplier of 0, so the retry also waits 9000
        // ms; the worst case is about 18 seconds before onErrorResponse runs.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        try {
            // Volley's StringRequest decodes with the charset named in the response headers and
            // falls back to ISO-8859-1. Re-encoding as ISO-8859-1 recovers the raw bytes so they
            // can be read again as UTF-8.
            response = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            JSONArray chats = new JSONArray(response);
            ArrayList<String> messages = new ArrayList<>();

            // Each element is read as a string and unescaped, keeping server order. An empty array
            // yields an empty list, which is still delivered.
            for (int i = 0; i < chats.length(); i++)
                messages.add(ChatText.unescapeUnicode(chats.getString(i)));

            if (listener != null)
                listener.onMessages(messages);
        }
        catch (Exception ex) {
            // Any parse failure, including a body that is not an array, is logged and reported as
            // one generic message, and no partial list is delivered.
            ErrorLogger.log(LogTag.Global, "Error RESTAdminGetMessages: " + ex.toString());

            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(AdminMessagesListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
