/*
 * Asks the admin reports endpoint for social reports, with admin=1 or admin=0 taken from the
 * constructor flag. Each object in the returned JSON array becomes a flat map from key to string
 * value. Rows keep the array's order. Any parse error discards all rows and sends the generic
 * onError.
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
 * Admin list of social reports; each row is the server's fields.
 */
public class GetSocialReports extends FormTask {
    public interface Callback extends ErrorListener {
        void onReportsLoaded(ArrayList<HashMap<String, String>> rows);
    }

    private boolean adminView;
    private Callback listener;

    public GetSocialReports(boolean adminView) {
        super("https://api.example/adminsocialreports");
        this.adminView = adminView;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // true sends admin=1 and false sends admin=0.
        params.put("admin", adminView ? "1" : "0");
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                HashMap<String, String> row = new HashMap<>();
                // Copies every key the server sent, so added server fields appear with no code
                // change. No key is required in a row.
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    row.put(key, o.getString(key));
                }
                rows.add(row);
            }
            if (listener != null)
                listener.onReportsLoaded(rows);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    /**
     * Same as send(), kept as a second entry point for callers.
     */
    public void execute() {
        send();
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
