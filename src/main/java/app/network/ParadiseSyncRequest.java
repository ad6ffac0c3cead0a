/*
 * Fetches the user's token count with an empty form and writes the integer tokens field of the
 * JSON reply into UserPrefs before telling the listener. If the reply is not an object or lacks
 * that field, the stored count stays as it was and onError gets the generic message.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.UserPrefs;
/**
 * Loads the current user's paradise state (heart tokens).
 */
public class ParadiseSyncRequest extends FormTask {
    public interface ParadiseSyncListener extends ErrorListener {
        void onSuccess();
    }

    private ParadiseSyncListener listener;

    public ParadiseSyncRequest() {
        super("https://app.example/paradise_sync");
    }

    /**
     * The endpoint takes no parameters, so the map is left as given.
     */
    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            UserPrefs.getInstance().setParadiseTokens(o.getInt("tokens"));
            if (listener != null)
                listener.onSuccess();
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(ParadiseSyncListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
