/*
 * Sends a like, unlike, pin toggle or lock toggle for a post or one of its comments, and on
 * success mirrors the change in PulseCache. A null cid means the post itself is the target. The
 * four-argument constructor and markUnlike set the flags. All of these must be set before send(),
 * because getParams and onResponse both read them later. A flag is sent as "1" only when set, so
 * an unset flag is simply absent from the form.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PulseCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.model.Tab;
import app.model.VoteState;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class PulseLikeTask extends BaseRequestTask<String> {
    public interface PulseLikeListener extends ErrorListener { void onDone(); }
    private String pid, cid;
    private boolean isPinned = false, isLocked = false, isUnlike = false;
    private PulseLikeListener callback;

    public PulseLikeTask(String pid2, String cid2) {
        super();
        this.pid = pid2;
        this.cid = cid2;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/pulse_like", this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("pid", PulseLikeTask.this.pid);
                if (PulseLikeTask.this.cid != null) {
                    params.put("cid", PulseLikeTask.this.cid);
                }
                if (PulseLikeTask.this.isPinned) {
                    params.put("isPinned", "1");
                }
                if (PulseLikeTask.this.isLocked) {
                    params.put("isLock", "1");
                }
                if (PulseLikeTask.this.isUnlike) {
                    params.put("unlike", "1");
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return PulseLikeTask.this.authHeaders();
            }
        };
        // 9 second timeout with one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0.0f));
        AppContext.getInstance().addRequest(request);
    }

    @Override
    public void onResponse(String response) {
        // With a cid, isPinned wins over the like state and isLocked is ignored. Without a cid,
        // isLocked wins over the like state.
        if (this.cid != null) {
            if (this.isPinned) {
                PulseCache.getInstance().toggleCommentFlag(this.pid, this.cid);
            } else {
                // voteComment is told whether this is an unlike. The ActionMeta built next records
                // liked as the opposite of isUnlike.
                PulseCache.getInstance().voteComment(this.pid, this.cid, this.isUnlike);
                ActionMeta meta = new ActionMeta(this.cid, Tab.Pulse, !this.isUnlike, false, VoteState.NONE, false, 0);
                ActionMeta result = PulseCache.getInstance().mergeDraft(meta);
                // On unlike, liked is also cleared on the record mergeDraft returned, and then
                // meta is merged a second time.
                if (this.isUnlike) {
                    result.liked = false;
                    PulseCache.getInstance().mergeDraft(meta);
                }
            }
        } else if (this.isLocked) {
            PulseCache.getInstance().toggleFlag(this.pid);
        } else {
            // upvotePost runs only for a like; an unlike only merges a record with liked false.
            if (!this.isUnlike) {
                PulseCache.getInstance().upvotePost(this.pid);
            }
            PulseCache.getInstance().mergeDraft(new ActionMeta(this.pid, Tab.Pulse, !this.isUnlike, false, VoteState.NONE, false, 0));
        }
        if (this.callback != null) {
            // Fires on every successful response, whichever branch above ran.
            this.callback.onDone();
        }
    }

    public void setCallback(PulseLikeListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }

    /**
     * Must be called before send(); it changes both the unlike field sent to the server and how
     * onResponse updates the cache.
     */
    public void markUnlike() {
        this.isUnlike = true;
    }

    /**
     * Pin and lock variant. With a cid only isPinned matters; without one, isLocked is checked
     * before the like path.
     */
    public PulseLikeTask(String pid2, String cid2, boolean isPinned2, boolean isLocked2) {
        this(pid2, cid2);
        this.isPinned = isPinned2;
        this.isLocked = isLocked2;
    }
}
