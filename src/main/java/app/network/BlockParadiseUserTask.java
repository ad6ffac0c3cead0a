/*
 * Blocks another user for the tips feed. send() posts the lower-cased option and the target user.
 * Only after the server succeeds does onResponse mark that user's profile in the contact cache and
 * notify the callback.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.model.Tab;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class BlockParadiseUserTask extends BaseRequestTask<String> {
    private String option;
    private String tousername;
    private BlockParadiseUserCallback callback;

    public BlockParadiseUserTask(String option, String tousername) {
        // The option is lower-cased once, at construction, so it must not be null, or toLowerCase
        // throws here.
        this.option = option.toLowerCase();
        this.tousername = tousername;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/paradisetips_block", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return BlockParadiseUserTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // The sender id is read when Volley builds the body, at send time.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("option", option);
                data.put("tousername", tousername);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and a zero backoff multiplier: at most two
        // attempts of 9 seconds each.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // A fresh ActionMeta for the target is created with Tab.Profile, toggled for Tab.Tips and
        // then passed to upsertProfile; this local change happens only on success.
        final ActionMeta contact = new ActionMeta(tousername, Tab.Profile);
        contact.toggleFlagA(Tab.Tips);
        ContactCache.getInstance().upsertProfile(contact);
        if (callback != null)
            callback.onBlocked();
    }

    /**
     * The callback serves as the error listener too, so a failed block is reported to the same
     * object.
     */
    public void setCallback(BlockParadiseUserCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface BlockParadiseUserCallback extends BaseRequestTask.ErrorListener {
        void onBlocked();
    }

}
