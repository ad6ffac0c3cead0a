/*
 * Sends edited text for one tip, identified by pid, and on success writes that same text into the
 * local DataStore before notifying the listener. The server's reply body is ignored. The local
 * copy changes only after a success response and always takes the text this task sent, not
 * anything the server returns.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.cache.DataStore;
import app.cache.ContactCache;
import app.core.AppContext;

public class EditParadiseTipTask extends BaseRequestTask<String> {
    public interface EditParadiseTipListener extends BaseRequestTask.ErrorListener {
        void onSuccess();
    }

    private String pid;
    private String text;
    private EditParadiseTipListener listener;

    public EditParadiseTipTask(String pid, String text) {
        this.pid = pid;
        this.text = text;
    }

    @Override
    public void send() {
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/paradisetips_edit", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", pid);
                params.put("text", text);
                return params;
            }
        };
        // 9-second timeout with one retry at the same timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        DataStore.getInstance().updateParadiseTip(pid, text);

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(EditParadiseTipListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
