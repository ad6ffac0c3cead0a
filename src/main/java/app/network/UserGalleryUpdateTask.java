/*
 * Links or unlinks one social account on the user's gallery, first on the server and then in the
 * cached social-links JSON. A null username drives both sides: getParams leaves "linkUsername"
 * out, and onResponse removes the key instead of setting it.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.cache.ContactCache;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.settings.UserPrefs;

public class UserGalleryUpdateTask extends BaseRequestTask<String> {

    public interface UserGalleryUpdateListener extends ErrorListener {
        void onSuccess();
        @Override
        void onError(String msg);
    }

    private UserGalleryUpdateListener listener;

    /**
     * Key under which the link is stored in the cached social-links object.
     */
    private String linkSocial;
    private String linkUsername;

    public UserGalleryUpdateTask(String linkSocial, String linkUsername) {
        this.linkSocial = linkSocial;
        this.linkUsername = linkUsername;
    }

    @Override
    public void send() {
        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/usergallery_update", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("linkSocial", linkSocial);
                if (null != linkUsername) {
                    params.put("linkUsername", linkUsername);
                }
                return params;
            }
        };
        // 9000 ms timeout, one retry, no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        try {
            // The cached object is edited and then written back through setSocialLinks.
            JSONObject jObj = UserPrefs.getInstance().cache.getSocialLinks();
            // a null username unlinks the social account
            if (null == linkUsername) {
                jObj.remove(this.linkSocial);
            } else {
                jObj.put(this.linkSocial, this.linkUsername);
            }
            UserPrefs.getInstance().cache.setSocialLinks(jObj);

            if (listener != null) {
                listener.onSuccess();
            }
        } catch(Exception e) {
            // Any failure while reading, editing or saving the links reports "Update Failed", even
            // though the server has already accepted the change.
            if (listener != null) {
                listener.onError("Update Failed");
            }
        }
    }

    public void setListener(UserGalleryUpdateListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
