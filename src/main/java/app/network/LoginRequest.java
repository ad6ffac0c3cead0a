package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ContactCache;
import app.data.UserProfile;
import app.model.UserRelation;
import app.settings.UserPrefs;
/**
 * Signs in to an existing account, by a typed password or (socialId) a Facebook/Google id;
 * the server answers the new auth token, then the account's profile is fetched into the own contact.
 */
public class LoginRequest extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private String password;
    private String accessToken;
    private boolean socialId;
    private Callback listener;

    public LoginRequest(String username, String password, String accessToken, boolean socialId) {
        super("https://api.service.example/account_login");
        this.username = username;
        this.password = password;
        this.accessToken = accessToken;
        this.socialId = socialId;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("username", username);
        params.put("password", password);
        params.put("accessToken", accessToken == null ? "" : accessToken);
        params.put("isPassword", socialId ? "0" : "1");
    }

    @Override
    public void onResponse(String response) {
        UserPrefs.getInstance().setToken(utf8(response));
        ContactCache.getInstance().setCurrentUserId(username);
        UserPrefs.getInstance().setOwnerUsername(username);
        // A log-in by password shows the account has one: the same marker as UpdatePassword sets
        if (!socialId)
            UserPrefs.getInstance().cache.setPassword("x");
        // The own contact is the account's (name, about, location...), loaded as any user's before the welcome
        ContactCache.getInstance().addContact(new UserProfile(username, UserRelation.Stranger));
        UserInfoTask info = new UserInfoTask(username);
        info.setListener(new UserInfoTask.UserInfoListener() {
            @Override
            public void onError(String msg) {
                if (listener != null)
                    listener.onError(msg);
            }

            @Override
            public void onPmCount(long pmCount) {
                if (listener != null)
                    listener.onSuccess();
            }
        });
        info.send();
    }

    public void execute() {
        send();
    }

    public void setCallback(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
