/*
 * Flags either a whole tip or one comment under it, and then drops the flagged item from the local
 * store. The request carries the tip owner taken from pid and the numeric option, plus cid when it
 * is given. On success, the same null test on cid that shaped the body picks removeComment or
 * removePost, and then onFlagged is called.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class FlagTipTask extends BaseRequestTask<String> {
    private String pid;
    private String cid;
    private int option;
    private FlagTipCallback callback;

    public FlagTipTask(String pid, String cid, int option) {
        this.pid = pid;
        this.cid = cid;
        this.option = option;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/adminflagtips", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FlagTipTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                // The username sent is whatever ContactCache.firstSegment returns for pid, so pid
                // must contain that segment.
                data.put("username", ContactCache.firstSegment(pid));
                // The int option is sent as its decimal string under the plural key "options".
                data.put("options", String.valueOf(option));
                data.put("pid", pid);
                // Without a cid the key is omitted, and the flag then concerns the post pid.
                if (cid != null)
                    data.put("cid", cid);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and a zero backoff multiplier: at most two
        // attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // Local removal happens only after the server accepts the flag. A null cid removes post
        // pid; otherwise only comment cid under pid is removed.
        if (cid != null)
            DataStore.getInstance().removeComment(pid, cid);
        else
            DataStore.getInstance().removePost(pid);
        if (callback != null)
            callback.onFlagged();
    }

    public void setCallback(FlagTipCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface FlagTipCallback extends BaseRequestTask.ErrorListener {
        void onFlagged();
    }

}
