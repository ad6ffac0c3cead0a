/*
 * Posts an admin flag option for a ponder post to the flag-ponder endpoint, or for one of its
 * comments when a comment id is given. The int flag is sent as text under option. Any reply that
 * is not an error counts as success.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Admin moderation of a ponder post or comment.
 */
public class FlagPonder extends FormTask {
    public interface FlagPonderListener extends ErrorListener {
        void onSuccess();
    }

    private String pid;
    private String cid;
    private int flag;
    private FlagPonderListener listener;

    public FlagPonder(String pid, String cid, int flag) {
        super("https://api.example/adminflagponder");
        this.pid = pid;
        this.cid = cid;
        this.flag = flag;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
        // A null cid leaves the key out, so the form then names only the post.
        if (cid != null)
            params.put("cid", cid);
        params.put("option", String.valueOf(flag));
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(FlagPonderListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
