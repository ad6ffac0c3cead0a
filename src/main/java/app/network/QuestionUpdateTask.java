/*
 * Saves the user's question settings on the server and then in the local cache: a frequency level
 * and an optional set of interest names. getParams turns the interest names into numeric indices,
 * while onResponse stores the original names. The cache therefore keeps names and the server
 * receives positions.
 */
package app.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.model.TopicCategory;
import app.settings.UserPrefs;

public class QuestionUpdateTask extends BaseRequestTask<String> {

    public interface QuestionUpdateListener extends ErrorListener {
        void onSuccess();
    }

    private QuestionUpdateListener listener;

    private int level;
    private HashSet<String> interests;
    /**
     * Must be smaller than the number of TopicCategory values, since getParams reads
     * values()[numInterests].
     */
    private int numInterests;

    public QuestionUpdateTask(int level, HashSet<String> interests, int numInterests) {
        this.level = level;
        this.interests = interests;
        this.numInterests = numInterests;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/account_updatequestion", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("level", String.valueOf(level));
                // A null set leaves "interests" out of the request and leaves the cached types
                // untouched in onResponse.
                if (interests != null) {
                    // comma-separated zero-based indices of the chosen categories (category 0 is skipped)
                    StringBuilder builder = new StringBuilder();
                    // Example: if the set holds the names of the categories with ordinals 1 and 3,
                    // the loop sends "0,2". An empty set sends an empty string.
                    for (int i = 1; i < numInterests + 1; i++) {
                        // "Movie/TV" is accepted as a second spelling for MovieTV.
                        if (interests.contains(TopicCategory.values()[i].toString())
                                || (i == TopicCategory.MovieTV.ordinal() && interests.contains("Movie/TV"))) {
                            if (builder.length() == 0) {
                                builder.append(i - 1);
                            } else {
                                builder.append(",").append(i - 1);
                            }
                        }
                    }
                    params.put("interests", builder.toString());
                }
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // Runs only after the server has accepted the request.
        UserPrefs.getInstance().cache.setWorldQuestionFrequency(level);
        if (interests != null) {
            UserPrefs.getInstance().cache.setReceiveQuestionTypes(interests);
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void setListener(QuestionUpdateListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
