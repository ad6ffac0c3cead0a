/*
 * Posts a like for a post, or for one comment when cid is given. It can send pin and lock flags
 * instead. After the server answers, the DataStore cache is updated to match, and then the
 * listener hears onSuccess.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.DataStore;


/**
 * Likes a post or comment; the flags pin or lock it instead.
 */
public class LikeTip extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private String pid;
    private String cid;
    private boolean pin;
    private boolean lock;
    private Callback listener;

    public LikeTip(String pid, String cid) {
        this(pid, cid, false, false);
    }

    public LikeTip(String pid, String cid, boolean pin, boolean lock) {
        super("https://app.example/paradisetips_like");
        this.pid = pid;
        this.cid = cid;
        this.pin = pin;
        this.lock = lock;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
        if (cid != null)
            params.put("cid", cid);
        // Pin and lock are sent only when true, as isPinned=1 and isLock=1. A false value leaves
        // the key out.
        if (pin)
            params.put("isPinned", "1");
        if (lock)
            params.put("isLock", "1");
    }

    @Override
    public void onResponse(String response) {
        // The cache follows the server, as PulseLikeTask does: a like counts, a lock or pin flips its flag.
        if (cid == null) { if (lock) DataStore.getInstance().toggleFlag(pid); else DataStore.getInstance().upvotePost(pid); }
        else if (pin) DataStore.getInstance().toggleCommentFlag(pid, cid);
        // Cache effects by case: with no cid, lock toggles the post's flag, and otherwise the post
        // is upvoted, even when pin is set. With a cid, pin toggles the comment's flag, while a
        // plain comment like or a comment lock changes nothing in the cache.
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
