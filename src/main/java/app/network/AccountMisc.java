/*
 * Posts two form fields, device and version, and reports success to the listener without reading
 * the response body. Callers set the listener first, then call execute(), which only forwards to
 * send().
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Sends the device details of the current user.
 */
public class AccountMisc extends FormTask {
    public interface AccountMiscListener extends ErrorListener {
        void onSuccess();
    }

    private AccountMiscListener listener;

    public AccountMisc() {
        super("https://api.service.example/account_misc");
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("device", "android");
        // This is the OS API level, not the app's version: on an Android 13 device SDK_INT is 33,
        // so "33" is sent.
        params.put("version", String.valueOf(android.os.Build.VERSION.SDK_INT));
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void execute() {
        send();
    }

    /**
     * The same object is registered as the error listener, so one listener receives both outcomes.
     */
    public void setListener(AccountMiscListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
