/*
 * Searches users by name, or, with no query, fetches a list that excludes people already pending
 * or already friends. The reply is turned into UserProfile objects marked as search users. send()
 * POSTs the lowercased query. onResponse parses the JSON array, skips incomplete entries, maps
 * numeric codes to enums and passes the list to the listener. Parse errors end in a generic
 * onError.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.core.AppContext;
import app.data.UserProfile;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.UserRelation;
import app.model.ZodiacSign;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchTask extends BaseRequestTask<String> {
    public interface UserSearchListener extends ErrorListener { void onLoaded(ArrayList<UserProfile> users); @Override void onError(String message); }
    private UserSearchListener callback;
    private String query;

    public UserSearchTask(String query2) {
        super();
        this.query = query2;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/user_search", this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                if (UserSearchTask.this.query != null) {
                    // Lowercased with the default locale; a null query sends no name field at all.
                    params.put("name", UserSearchTask.this.query.toLowerCase());
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return UserSearchTask.this.authHeaders();
            }
        };
        // 9 second timeout with one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0.0f));
        AppContext.getInstance().addRequest(request);
    }

    @Override
    public void onResponse(String response) {
        try {
            // Same Latin-1 to UTF-8 re-decoding as the other fetch tasks, so non-ASCII names
            // survive.
            JSONArray searchResult = new JSONArray(new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            ArrayList<UserProfile> profiles = new ArrayList<>();
            for (int i = 0; i < searchResult.length(); i++) {
                JSONObject user = searchResult.getJSONObject(i);
                // Entries missing any of the six short keys are skipped quietly instead of failing
                // the whole result.
                if (user.has("n") && user.has("u") && user.has("g") && user.has("a") && user.has("l") && user.has("p")) {
                    String username = user.getString("u");
                    String name = user.getString("n");
                    int point = user.getInt("p");
                    // Codes at or past the enum size fall back to All; e.g. with three
                    // GenderFilter values, a g of 3 gives All. A negative code throws and lands in
                    // the catch below.
                    GenderFilter genderFilter = user.getInt("g") < GenderFilter.values().length ? GenderFilter.values()[user.getInt("g")] : GenderFilter.All;
                    AgeRange ageRange = user.getInt("a") < AgeRange.values().length ? AgeRange.values()[user.getInt("a")] : AgeRange.All;
                    // The "l" code maps to Region2 with NONE as fallback. The zodiac sign is
                    // always NONE, and the current time is passed in as well.
                    UserProfile profile = new UserProfile(name, username, point, 0L, 0, UserRelation.SearchUser, "", ChatText.nowMillis(), false, genderFilter, ageRange, user.getInt("l") < Region2.values().length ? Region2.values()[user.getInt("l")] : Region2.NONE, ZodiacSign.NONE, "");
                    // With a query, every match is kept. Without one, users in the pending list or
                    // the friends list are dropped.
                    if (this.query != null || (!ContactCache.getInstance().getPendingIds().contains(profile.username) && !ContactCache.getInstance().getFriends().contains(profile.username))) {
                        profiles.add(profile);
                    }
                }
            }
            if (this.callback != null) {
                this.callback.onLoaded(profiles);
            }
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError("Something went wrong :(");
            }
        }
    }

    /**
     * Registers the listener here and with the base class. Without one, results are parsed and
     * then discarded.
     */
    public void setCallback(UserSearchListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
