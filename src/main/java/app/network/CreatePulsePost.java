/*
 * Creates a pulse post with an emotion, an audience and a self flag, then stores it locally and
 * updates posting statistics. send transmits the enums as ordinals. onResponse builds an
 * AnonymousComment from the reply, stamps it with the local time and the default like count,
 * caches and refreshes it, and records activity for the audience. It then updates counters that
 * depend on the audience the post went to.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.PulseCache;
import app.cache.ChatText;
import app.core.AppContext;
import app.data.AnonymousComment;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.FeedFilter;
import app.model.MessageKind;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class CreatePulsePost extends BaseRequestTask<String> {
    public interface PulsePostCallback extends ErrorListener {
        void onPosted(String newId);
    }

    private AudienceGroup scope;
    private boolean isSelf;
    private Emotion interest;
    private String text;
    private MessageKind convoType;
    private PulsePostCallback listener;

    public CreatePulsePost(String text, MessageKind convoType, boolean isSelf, Emotion interest, AudienceGroup scope) {
        this.isSelf = isSelf;
        this.interest = interest;
        this.text = text;
        this.convoType = convoType;
        this.scope = scope;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/pulse_addpost", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                // Both enums are sent by ordinal, so reordering Emotion or AudienceGroup changes
                // what the server receives.
                p.put("interest", String.valueOf(interest.ordinal()));
                p.put("scope", String.valueOf(scope.ordinal()));
                // The self flag is encoded as "1" or "0".
                p.put("isSelf", isSelf ? "1" : "0");
                p.put("text", text);
                p.put("convoType", MessageKind.toTag(convoType));
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The response body is the first constructor argument; the listener later receives c.postId.
        AnonymousComment c = new AnonymousComment(result, ContactCache.getInstance().getCurrentUserId(), text, convoType, isSelf, interest, scope);
        // The timestamp is the local clock at response time, not a server value, and the same
        // value is saved as the audience's activity time below.
        c.timestamp = ChatText.nowMillis();
        c.score = UserPrefs.getInstance().cache.getPulseDefaultLikes();
        PulseCache.getInstance().storePost(c);
        PulseCache.getInstance().saveActivityTime(scope, c.timestamp);
        PulseCache.getInstance().refreshPost(c.postId);
        // Only World posts increment the pulse post count.
        if (c.audience == AudienceGroup.World){
            UserPrefs.getInstance().incrementPulsePostCount();
        }

        // World, Teens and Sophisticated posts update the Pulse posted time, and any other
        // audience leaves it unchanged; both checks read c.audience as set by the AnonymousComment
        // constructor.
        if (c.audience == AudienceGroup.World || c.audience == AudienceGroup.Teens || c.audience == AudienceGroup.Sophisticated){
            UserPrefs.getInstance().setSocialPostedTime(FeedFilter.Pulse, ChatText.nowMillis());
        }

        if (listener != null)
            listener.onPosted(c.postId);
    }

    /**
     * Registers the same object for the inherited error path and for onPosted.
     */
    public void setListener(PulsePostCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
