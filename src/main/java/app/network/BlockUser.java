/*
 * Sends a block-related option about another user and mirrors the result in the local profile
 * data. The option is lower-cased once in the constructor and used both as the form field and to
 * pick the local update in onResponse: "unblockall" clears all reports and resets profiles, and
 * any other value toggles a flag on the target's profile entry.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.ActionMeta;
import data.ActionMetaDao;
import app.model.Tab;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class BlockUser extends BaseRequestTask<String> {
    public interface BlockCallback extends ErrorListener {
        void onSuccess();
    }

    private String option;
    private String targetUsername;
    private BlockCallback listener;

    public BlockUser(String option, String targetUsername) {
        // Lower-casing lets "UnblockAll" match the check in onResponse; a null option throws here.
        this.option = option.toLowerCase();
        this.targetUsername = targetUsername;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/pulse_block", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("option", option);
                p.put("tousername", targetUsername);
                return p;
            }
        };
        // Nine-second attempts, at most two, with no backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // Every value except "unblockall" takes the else branch, so the local change for any other
        // option is the same toggle.
        if (option.equals("unblockall")){
            ActionMetaDao.unreportAll();
            ContactCache.getInstance().resetProfiles(Tab.Profile);
        }
        else{
            // The fresh ActionMeta is keyed by the target username under Tab.Profile and merged
            // into ContactCache by upsertProfile.
            ActionMeta item = new ActionMeta(targetUsername, Tab.Profile);
            item.toggleFlagA(Tab.Pulse);
            ContactCache.getInstance().upsertProfile(item);
        }

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(BlockCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
