package app.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

/**
 * Base of the plain form tasks: POSTs fromusername plus the task's params, with the auth header,
 * to one URL (9-second timeout and one retry unless given), and answers on onResponse.
 */
public abstract class FormTask extends BaseRequestTask<String> {
    private final String url;
    private final int timeout;

    protected FormTask(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    protected FormTask(String url) {
        this(url, 9000);
    }

    /** Adds the task's own params. */
    protected abstract void addParams(Map<String, String> params);

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, url, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                addParams(p);
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 0f));
        AppContext.getInstance().add(req);
    }

    /** The body arrives as ISO-8859-1 and is re-decoded as UTF-8. */
    protected static String utf8(String body) {
        return body == null ? "" : new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
