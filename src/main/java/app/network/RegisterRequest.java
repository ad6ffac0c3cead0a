/*
 * Submits a new account's username, display name, password, optional access token and two enum
 * choices, then on reply stores the returned token and sets up the new user locally. onResponse
 * runs in a fixed order: token, current user id, contact entry, privacy level, owner name, pending
 * push id, listener. setCurrentUserId and updateContact run before getCurrentContact is read for
 * its privacy field. Callers start the request with execute and register through setCallback.
 */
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
 * Creates an account; the server answers the new auth token.
 */
public class RegisterRequest extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private String accessToken;
    private String username;
    private String displayName;
    private String password;
    private Enum<?> audience;
    private Enum<?> listFilter;
    private Callback listener;

    public RegisterRequest(String accessToken, String username, String displayName, String password, Enum<?> audience, Enum<?> listFilter) {
        super("https://api.service.example/account_register", 16000);
        this.accessToken = accessToken;
        this.username = username;
        this.displayName = displayName;
        this.password = password;
        this.audience = audience;
        this.listFilter = listFilter;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("username", username);
        params.put("name", displayName);
        params.put("password", password);
        // A null access token is sent as an empty string.
        params.put("accessToken", accessToken == null ? "" : accessToken);
        // Enums travel as their ordinal, e.g. the third constant is sent as "2", so reordering
        // their constants changes what the server receives.
        params.put("audience", String.valueOf(audience.ordinal()));
        params.put("listFilter", String.valueOf(listFilter.ordinal()));
        params.put("device", "android");
    }

    @Override
    public void onResponse(String response) {
        // The whole reply body, passed through utf8, is stored as the token; it is not parsed as
        // JSON.
        UserPrefs.getInstance().setToken(utf8(response));
        ContactCache.getInstance().setCurrentUserId(username);
        // updateContact: a contact the phone already holds for this username (from before an Unregister) takes the new name too
        ContactCache.getInstance().updateContact(new UserProfile(displayName, username, UserRelation.Stranger), false);
        // Copies the gallery privacy setting cached in UserPrefs onto the new current contact.
        ContactCache.getInstance().getCurrentContact().privacyLevel = UserPrefs.getInstance().cache.getPrivacyGallery();
        UserPrefs.getInstance().setOwnerUsername(username);
        // A push token that came while nobody was signed in goes to the new account now
        if (!UserPrefs.getInstance().getPushId().isEmpty())
            new UpdatePushId(UserPrefs.getInstance().getPushId()).send();
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * execute only calls send.
     */
    public void execute() {
        send();
    }

    public void setCallback(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
