/*
 * Fetches another user's profile details, copies them onto that user's entry in ContactCache, then
 * reports the private-message count from the same response. Only users already in the contact map
 * are updated; for anyone else the body is never parsed. Enum fields arrive as indices and are
 * mapped back, with a fallback for indices past the end of the enum. Optional keys get fixed
 * defaults.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.UserProfile;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.ZodiacSign;

public class UserInfoTask extends BaseRequestTask<String> {

    public interface UserInfoListener extends ErrorListener {
        @Override
        void onError(String msg);
        void onPmCount(long pmCount);
    }

    private UserInfoListener listener;

    private String username;

    public UserInfoTask(String username) {
        this.username = username;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/user_getinfo", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("tousername", username);
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // The username must match the contact map key exactly; no case change is applied here.
        UserProfile user = ContactCache.getInstance().getContacts().get(username);
        if (user != null) {
            try {
                // the body arrives as ISO-8859-1 and is re-decoded as UTF-8
                JSONObject jObj = new JSONObject(new String(resp.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8));

                // Fields are assigned directly on the cached object. A missing required key such
                // as "p", "f", "a", "n", "g", "age", "loc" or "ast" throws and ends in the catch
                // below, and any fields set before it stay changed.
                user.point = jObj.getInt("p");
                user.friendCount = jObj.getInt("f");
                user.achievements = jObj.getLong("a");
                user.displayName = jObj.getString("n");
                // Optional keys fall back to fixed values: "" for text, -1 for help, rep and hrt,
                // and 0 for acc and gal.
                user.aboutMe = jObj.has("am") ? jObj.getString("am") : "";
                // An index at or above the enum size maps to GenderFilter.All, and likewise to
                // AgeRange.All, Region2.NONE and ZodiacSign.NONE below.
                user.genderFilter = jObj.getInt("g") < GenderFilter.values().length ?
                        GenderFilter.values()[jObj.getInt("g")] : GenderFilter.All;
                user.ageFilter = jObj.getInt("age") < AgeRange.values().length ?
                        AgeRange.values()[jObj.getInt("age")] : AgeRange.All;
                user.friendFilter = jObj.getInt("loc") < Region2.values().length ?
                        Region2.values()[jObj.getInt("loc")] : Region2.NONE;
                user.rank = jObj.has("help") ? jObj.getInt("help") : -1;
                user.trustLevel = jObj.has("rep") ? jObj.getInt("rep") : -1;
                user.reportCount = jObj.has("hrt") ? jObj.getInt("hrt") : -1;
                user.inviteLimit = jObj.has("acc") ? jObj.getInt("acc") : 0;
                user.visibility = jObj.getInt("ast") < ZodiacSign.values().length ?
                        ZodiacSign.values()[jObj.getInt("ast")] : ZodiacSign.NONE;
                user.statusText = jObj.has("trt") ? jObj.getString("trt") : "";
                user.privacyLevel = jObj.has("gal") ? jObj.getInt("gal") : 0;

                ContactCache.getInstance().updateContact(user, false);
                if (listener != null) {
                    // "pm" is read after the contact is saved, so a missing count keeps the
                    // profile update but reports an error.
                    listener.onPmCount(jObj.getLong("pm"));
                }
            } catch (Exception e) {
                if (listener != null) {
                    // Parse failures are reported with the same connection message as network
                    // errors.
                    listener.onError("Connection failure, please ensure internet connection is active.");
                }
            }
        } else {
            if (listener != null) {
                // Users not in the contact map get a count of 0, and the body is not read.
                listener.onPmCount(0);
            }
        }
    }

    public void setListener(UserInfoListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
