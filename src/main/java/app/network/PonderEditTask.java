/*
 * Replaces the text of a ponder post on the server and, once the server answers, writes the same
 * text into PonderCache so the local copy matches what was sent. The listener hears success only
 * after the cache update. Errors go to the error listener registered through setListener.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PonderCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class PonderEditTask extends BaseRequestTask<String> {

    public interface PonderEditListener extends ErrorListener {
        void onSuccess();
    }

    private PonderEditListener listener;

    private String pid;
    private String text;

    public PonderEditTask(String pid, String text) {
        this.pid = pid;
        this.text = text;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/paradiseponder_edit", this, this) {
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
        // 9000 ms timeout, one retry, no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // The text kept from construction is cached; the response body is not read.
        PonderCache.getInstance().updateNote(pid, text);

        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void setListener(PonderEditListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
