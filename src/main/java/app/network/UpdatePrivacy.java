/*
 * Saves four privacy settings to the server and, once they are accepted, copies them into the
 * local preferences and the current contact. The local values change only in onResponse, so a
 * failed request leaves the device's previous settings in place.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class UpdatePrivacy extends BaseRequestTask<String> {
    public interface PrivacyCallback extends ErrorListener {
        void onSuccess();
    }

    private boolean searchable;
    private boolean deanonEnabled;
    private boolean directEnabled;
    private int gallery;
    private PrivacyCallback listener;

    public UpdatePrivacy(boolean searchable, boolean deanonEnabled, boolean directEnabled, int gallery) {
        this.searchable = searchable;
        this.deanonEnabled = deanonEnabled;
        this.directEnabled = directEnabled;
        this.gallery = gallery;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/account_updateprivacy", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("device", "android");
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                // Booleans are sent as "y" or "n", and the gallery level as its decimal value, so
                // 2 is sent as "2".
                p.put("searchable", searchable ? "y" : "n");
                p.put("isDeanonEnabled", deanonEnabled ? "y" : "n");
                p.put("isDirectEnabled", directEnabled ? "y" : "n");
                p.put("gallery", String.valueOf(gallery));
                return p;
            }
        };
        // Nine-second attempts, at most two, with no backoff.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        UserPrefs.getInstance().cache.setSearchable(searchable);
        UserPrefs.getInstance().cache.setDeanonEnabled(deanonEnabled);
        UserPrefs.getInstance().cache.setDirectEnabled(directEnabled);
        UserPrefs.getInstance().cache.setPrivacyGallery(gallery);
        // The gallery value is also written to the current contact's privacyLevel so the in-memory
        // profile agrees with the saved preference.
        ContactCache.getInstance().getCurrentContact().privacyLevel = gallery;
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(PrivacyCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
