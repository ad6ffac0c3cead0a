/*
 * Sends a reaction to one chat message, which is identified by a SHA-256 hex digest of its text
 * rather than the text itself. send may finish at once without touching the network. Otherwise the
 * request goes out with no retries. A normal response ends in onSuccess through onResponse. An
 * error response goes through shouldSuppressError, which picks between onError and onSuccess.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class MessageReactTask extends BaseRequestTask<String> {

    public interface MessageReactListener extends ErrorListener {
        void onSuccess();
        @Override
        void onError(String msg);
    }

    private MessageReactListener listener;

    private String threadId;
    private String message;
    private String msgHash;
    private int reaction;

    public MessageReactTask(String threadId, String message, int reaction) {
        this.threadId = threadId;
        this.message = message;
        // Hashed once at construction; send checks whether the result is empty.
        this.msgHash = ContactCache.sha256Hex(message);
        this.reaction = reaction;
    }

    @Override
    public void send() {
        // nothing to send to the server: report success locally
        if(ChatText.isReportedSexual(message) || msgHash.length() == 0) {
            // onResponse ignores its argument, so passing null simply reports success to the
            // listener.
            onResponse(null);
            return;
        }
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/convo_msgreact", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("threadid", threadId);
                params.put("msgHash", msgHash);
                params.put("react", String.valueOf(reaction));
                return params;
            }
        };
        // Zero retries: the request is tried once with a 9000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 0f));
        AppContext.getInstance().add(request);
    }

    // Handles the error itself: a "response" header still counts as success.
    @Override
    protected boolean shouldSuppressError(VolleyError response) {

        String errorMessage = null;

        // Example: with no network response at all, the listener gets the connection message. A
        // response whose headers lack "response" gets the server message. A response that carries
        // that header reaches onSuccess, whatever its status.
        if (response == null || response.networkResponse == null) {
            errorMessage = "Connection failure, please ensure internet connection is active.";
        } else if (response.networkResponse.headers == null ||
                !response.networkResponse.headers.containsKey("response")) {
            errorMessage = "Failed to reach server, please try again.";
        }

        if (listener != null) {
            if (errorMessage != null) {
                listener.onError(errorMessage);
            } else {
                listener.onSuccess();
            }
        }

        // Returns true on every path, after the listener has been notified.
        return true;
    }

    @Override
    public void onResponse(String resp) {

        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Registers the listener for base-class errors and keeps it for the success and error calls
     * made in this class.
     */
    public void setListener(MessageReactListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
