/*
 * Asks the admin endpoint for one user's account fields, naming the user as tousername. The reply
 * is a single JSON object whose keys and values are copied into one map for the listener. A reply
 * that is not a JSON object gives the generic onError.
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
 * Admin view of one user's account fields.
 */
public class GetUserInfo extends FormTask {
    public interface Callback extends ErrorListener {
        void onUserInfo(HashMap<String, String> result);
    }

    private String username;
    private Callback listener;

    public GetUserInfo(String username) {
        super("https://api.example/admingetuserinfo");
        this.username = username;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            HashMap<String, String> result = new HashMap<>();
            // Every key is copied as a string, so the map has exactly the fields the server
            // returned.
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                result.put(key, o.getString(key));
            }
            if (listener != null)
                listener.onUserInfo(result);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
