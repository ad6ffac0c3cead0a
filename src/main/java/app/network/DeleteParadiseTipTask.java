package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.DataStore;
import app.core.AppContext;
import l3.e_2;
import m3.r_2;

/**
 * Deletes a whole tip, or only one of its comments when cid is given.
 */
public class DeleteParadiseTipTask extends BaseRequestTask<String> {
    private String pid;
    private String cid;
    private DeleteParadiseTipCallback callback;

    public DeleteParadiseTipTask(String pid, String cid) {
        this.pid = pid;
        this.cid = cid;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        r_2 req = new r_2(1, "https://app.example/paradisetips_delete", listener, listener) {
            @Override
            public Map<String, String> q() {
                return DeleteParadiseTipTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> s() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("pid", pid);
                // Without cid the request targets the tip itself. The same null check chooses the
                // local removal below.
                if (cid != null)
                    data.put("cid", cid);
                return data;
            }
        };
        req.O(new e_2(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // Local data changes only after the server confirms, so a failed delete leaves the item in
        // the store.
        if (cid != null)
            DataStore.getInstance().removeComment(pid, cid);
        else
            DataStore.getInstance().removeTip(pid);
        if (callback != null)
            callback.onDeleted();
    }

    public void setCallback(DeleteParadiseTipCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface DeleteParadiseTipCallback extends BaseRequestTask.ErrorListener {
        void onDeleted();
    }

}
