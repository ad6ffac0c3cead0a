/*
 * Sends the target username, the platform and this device's push id as form fields. On any answer
 * the body is ignored and onSuccess() fires. Set the callback before execute(), because onResponse
 * reads the field when the answer arrives.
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
import app.settings.UserPrefs;
/**
 * Moves the signed-in account to this device; other devices lose their session.
 */
public class AccountMover extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    protected String username;
    private Callback listener;

    public AccountMover(String username) {
        super("https://api.service.example/account_move");
        this.username = username;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
        params.put("device", "android");
        // The push id is read from UserPrefs when the fields are built, not when the mover is
        // constructed.
        params.put("pushID", UserPrefs.getInstance().getPushId());
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void execute() {
        send();
    }

    public void setCallback(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
