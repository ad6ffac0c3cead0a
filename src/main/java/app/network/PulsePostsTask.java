/*
 * Loads one page of pulse posts that match a set of filters, using PulseRequest so the response
 * carries both body and headers. onResponse parses each row into an AnonymousComment and fills in
 * its liked and new-comment flags from locally stored state. It then caches the page and records
 * when the scope was last fetched. A "response" header, when present, is passed to PulseCache for
 * new-activity checks before the list goes to the listener.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.PulseCache;
import app.core.AppContext;
import app.core.PulseRequest;
import app.data.ActionMeta;
import app.data.AnonymousComment;
import app.data.UserProfile;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.CommentScope;
import app.model.Emotion;
import app.model.MediaScope;
import app.model.MessageKind;
import app.model.RatingScope;
import app.model.UserRelation;
import app.settings.UserPrefs;

public class PulsePostsTask extends BaseRequestTask<PulseRequest.PulseResponse> {

    public interface PulsePostsListener extends ErrorListener {
        @Override
        void onError(String msg);
        void onPosts(ArrayList<AnonymousComment> comments);
    }

    private PulsePostsListener listener;

    private String interest;
    private AnonymityMode selfFilter;
    private AudienceGroup scope;
    private CommentScope source;
    private RatingScope likeFilter;
    private MediaScope mediaFilter;
    /**
     * Sent through unchanged; paging is left to the caller.
     */
    private int offset;

    public PulsePostsTask(String interest, AnonymityMode selfFilter, AudienceGroup scope,
                          CommentScope source, RatingScope likeFilter, MediaScope mediaFilter, int offset) {
        this.interest = interest;
        this.selfFilter = selfFilter;
        this.scope = scope;
        this.source = source;
        this.likeFilter = likeFilter;
        this.mediaFilter = mediaFilter;
        this.offset = offset;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<PulseRequest.PulseResponse> request = new PulseRequest(Request.Method.POST, "https://backend.example/pulse_getposts", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("interest", interest);
                // All maps to "-1", Self to "1" and any other mode to "0".
                params.put("isSelf", selfFilter == AnonymityMode.All ? "-1" : selfFilter == AnonymityMode.Self ? "1" : "0");
                // These enums are sent by ordinal, so reordering AudienceGroup, CommentScope,
                // RatingScope or MediaScope changes what the server receives.
                params.put("scope", String.valueOf(scope.ordinal()));
                params.put("offset", String.valueOf(offset));
                params.put("from", String.valueOf(source.ordinal()));
                // Each RatingScope step is worth five likes: ordinal 2 sends "10".
                params.put("likes", String.valueOf(likeFilter.ordinal() * 5));
                params.put("media", String.valueOf(mediaFilter.ordinal()));
                return params;
            }
        };
        // 16000 ms timeout, one retry, no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(PulseRequest.PulseResponse resp) {
        try {
            // the body arrives as ISO-8859-1 and is re-decoded as UTF-8
            JSONArray rows = new JSONArray(new String(resp.body.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8));

            ArrayList<AnonymousComment> comments = new ArrayList<>();
            HashMap<String, ActionMeta> pulseItems = PulseCache.getInstance().getPulseItems();

            JSONObject newCommentsDict = UserPrefs.getInstance().getNewPulseCommentsDict();

            for (int i = 0; i < rows.length(); i++) {
                JSONObject jObj = rows.getJSONObject(i);

                String pid = jObj.getString("pid");
                String username = jObj.getString("u");
                String message = jObj.getString("txt");
                long timestamp = jObj.getLong("time");
                MessageKind messageKind = MessageKind.fromTag(jObj.getString("type"));
                int likes = jObj.getInt("like");
                int commentCount = jObj.getInt("cc");
                int isSelf = jObj.getInt("self");
                int likeLimit = jObj.getInt("pin");
                // A category index at or above the number of Emotion values falls back to Joy. For
                // example, if there were five values, 7 would give Joy.
                Emotion emotion = jObj.getInt("cat") < Emotion.values().length ? Emotion.values()[jObj.getInt("cat")] : Emotion.Joy;

                boolean liked = false;
                if (pulseItems.containsKey(pid)) {
                    liked = pulseItems.get(pid).liked;
                }

                // Any post id present in the stored new-comments dictionary is flagged, whatever
                // its value there.
                boolean hasNewComment = newCommentsDict.has(pid);

                // Only posts whose self field equals 1 register their author as a PulseUser
                // contact, and only those are marked as self in the result.
                if (isSelf == 1) {
                    ContactCache.getInstance().addContact(new UserProfile(username, UserRelation.PulseUser));
                }

                // Every post gets the request's scope rather than a scope read from the row.
                comments.add(new AnonymousComment(pid, username, message, messageKind, isSelf == 1, emotion, scope, timestamp, commentCount, likes, liked, hasNewComment, likeLimit));
            }

            PulseCache.getInstance().cachePosts(comments);
            PulseCache.getInstance().saveActivityTime(scope, ChatText.nowMillis());

            // The header holds JSON whose "time" object is handed on. If that object is missing,
            // the call throws and ends in the generic error, by which point the posts are already
            // cached.
            if (resp.headers.get("response") != null) {
                JSONObject jObj = new JSONObject(resp.headers.get("response"));
                PulseCache.getInstance().checkNewActivity(jObj.getJSONObject("time"));
            }

            if (listener != null) {
                listener.onPosts(comments);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            }
        }
    }

    public void setListener(PulsePostsListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
