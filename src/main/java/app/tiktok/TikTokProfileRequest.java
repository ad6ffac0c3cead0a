/*
 * Sends a TikTok access token and open id, reads display_name, username and bio_description from
 * the JSON reply, and passes them to the callback. execute only calls send. A missing field or a
 * bad body is reported as one fixed sign-in failure message.
 */
package app.tiktok;

import java.util.Map;

import org.json.JSONObject;

import app.network.FormTask;

/**
 * Loads the TikTok profile (display name, user name, bio) of a signed-in TikTok user.
 */
public class TikTokProfileRequest extends FormTask {
    public interface Callback extends ErrorListener {
        void onProfileReceived(String displayName, String userId, String bio);
    }

    private String accessToken;
    private String openId;
    private Callback callback;

    public TikTokProfileRequest(String accessToken, String openId) {
        super("https://api.example/tiktok_userinfo");
        this.accessToken = accessToken;
        this.openId = openId;
    }

    public void execute() {
        send();
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The token and open id are sent as form fields under the names the endpoint expects.
        params.put("access_token", accessToken);
        params.put("open_id", openId);
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            if (callback != null)
                callback.onProfileReceived(o.getString("display_name"), o.getString("username"), o.getString("bio_description"));
        } catch (Exception e) {
            if (callback != null)
                callback.onError("TikTok sign-in failed.");
        }
    }

    public void setCallback(Callback callback) {
        // Registered with the base too, so request failures and parse failures reach the same
        // callback.
        super.setErrorListener(callback);
        this.callback = callback;
    }
}
