/*
 * Sends a vote value for a ponder post, with an optional comment id, and on reply records it
 * locally in PonderCache. The score change and the stored action are both applied before the
 * listener is told. The reply body is not read.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.PonderCache;
import app.data.ActionMeta;
import app.model.Tab;
import app.model.VoteState;


/**
 * Votes for one choice of a ponder post.
 */
public class PonderVoteRequest extends FormTask {
    public interface PonderVoteListener extends ErrorListener {
        void onSuccess();
    }

    private String pid;
    private String cid;
    private int vote;
    private PonderVoteListener listener;

    public PonderVoteRequest(String pid, String cid, int vote) {
        super("https://service.example/paradiseponder_vote");
        this.pid = pid;
        this.cid = cid;
        this.vote = vote;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
        if (cid != null)
            params.put("cid", cid);
        // The vote goes as decimal text, e.g. -1 becomes "-1", and the same number is passed
        // unchanged to adjustScore on success.
        params.put("vote", String.valueOf(vote));
    }

    @Override
    public void onResponse(String response) {
        // The vote is kept as PulseLikeTask keeps a like: on the cached post and in its stored actions.
        PonderCache.getInstance().adjustScore(pid, vote);
        // Only the sign picks the state: 1 gives UP, -1 gives DOWN, and 0 also gives DOWN.
        PonderCache.getInstance().mergeDraft(new ActionMeta(pid, Tab.Ponder, false, false, vote > 0 ? VoteState.UP : VoteState.DOWN, false, 0));
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(PonderVoteListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
