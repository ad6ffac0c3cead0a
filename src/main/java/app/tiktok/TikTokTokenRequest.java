/*
 * Exchanges a TikTok authorization code for an access token and open id, the same pair that
 * TikTokProfileRequest takes. It sends the code with grant_type authorization_code and passes both
 * values from the JSON reply to the callback. Any parse failure gives one fixed error message.
 */
package app.tiktok;

import java.util.Map;

import org.json.JSONObject;

import app.network.FormTask;

/**
 * Exchanges a TikTok sign-in authorization code for an access token and open id.
 */
public class TikTokTokenRequest extends FormTask {
    public interface Callback extends ErrorListener {
        void onTokenReceived(String accessToken, String openId);
    }

    private String authCode;
    private Callback callback;

    public TikTokTokenRequest(String authCode) {
        super("https://api.example/tiktok_token");
        this.authCode = authCode;
    }

    public void execute() {
        send();
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("code", authCode);
        // grant_type is always "authorization_code", so this request only handles a fresh sign-in
        // code.
        params.put("grant_type", "authorization_code");
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            if (callback != null)
                callback.onTokenReceived(o.getString("access_token"), o.getString("open_id"));
        } catch (Exception e) {
            if (callback != null)
                callback.onError("TikTok sign-in failed.");
        }
    }

    public void setCallback(Callback callback) {
        // Registered with the base as well, so transport errors use the same callback.
        super.setErrorListener(callback);
        this.callback = callback;
    }
}
