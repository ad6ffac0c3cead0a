package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import l3.e_2;
import m3.r_2;

/**
 * Reports a post by pid, with an option and a social value. Nothing is changed locally.
 */
public class FlagReportedSocialTask extends BaseRequestTask<String> {
    private String tipId;
    private String option;
    private String social;
    private FlagReportedSocialCallback callback;

    /**
     * The pid parameter is stored as tipId and sent under the key "pid".
     */
    public FlagReportedSocialTask(String pid, String option, String social) {
        this.tipId = pid;
        this.option = option;
        this.social = social;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        r_2 req = new r_2(1, "https://app.example/adminflagreportedsocials", listener, listener) {
            @Override
            public Map<String, String> q() {
                return FlagReportedSocialTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> s() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("pid", tipId);
                data.put("option", option);
                data.put("social", social);
                return data;
            }
        };
        req.O(new e_2(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    /**
     * The reply carries no data used here. The local store is left as it is, unlike FlagTipTask,
     * which removes the item.
     */
    @Override
    public void onResponse(String response) {
        if (callback != null)
            callback.onFlagged();
    }

    public void setCallback(FlagReportedSocialCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }
    public interface FlagReportedSocialCallback extends BaseRequestTask.ErrorListener {
        void onFlagged();
    }
}
