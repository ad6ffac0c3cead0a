/*
 * Sends the username and parses the answer as a JSON array of objects. Each object is copied into
 * a string-to-string map, in the array's order. The listener gets either the full list or, on any
 * parse failure, one generic error message; no partial list is delivered.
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
 * Admin list of one user's social activity; each row is the server's fields.
 */
public class AdminSocialRequest extends FormTask {
    public interface AdminSocialListener extends ErrorListener {
        void onSocialLoaded(ArrayList<HashMap<String, String>> rows);
    }

    private String username;
    private AdminSocialListener listener;

    public AdminSocialRequest(String username) {
        super("https://api.example/adminsocial");
        this.username = username;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The user to inspect goes out as tousername, the same field name AccountMover uses for
        // its target.
        params.put("tousername", username);
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                HashMap<String, String> row = new HashMap<>();
                // Keys are copied one by one with getString, so each value is stored as a string.
                // A row keeps its object's own keys, so rows may differ in their key sets.
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    row.put(key, o.getString(key));
                }
                rows.add(row);
            }
            // An empty array gives an empty list, which is still passed to onSocialLoaded.
            if (listener != null)
                listener.onSocialLoaded(rows);
        } catch (Exception e) {
            // Bad JSON, an element that is not an object, or a value getString rejects all end
            // here, and the listener never sees the exception.
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(AdminSocialListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
