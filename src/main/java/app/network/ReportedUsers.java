/*
 * Fetches the reported users of one type and turns each object of the JSON array reply into a map
 * from field name to string value. Callers therefore read fields by name instead of through a
 * fixed model. load sends the request. The listener gets the list of rows, or the generic error if
 * the reply is not an array of objects.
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
 * Admin list of reported users of one kind; each row is the server's fields.
 */
public class ReportedUsers extends FormTask {
    public interface ReportedUsersListener extends ErrorListener {
        void onLoaded(ArrayList<HashMap<String, String>> rows);
    }

    private String usersType;
    private ReportedUsersListener listener;

    public ReportedUsers(String usersType) {
        super("https://api.example/adminreportedusers");
        this.usersType = usersType;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("type", usersType);
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                HashMap<String, String> row = new HashMap<>();
                // Every key of the element is copied, so the rows' key sets differ whenever the
                // server's objects do.
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    row.put(key, o.getString(key));
                }
                rows.add(row);
            }
            if (listener != null)
                listener.onLoaded(rows);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    /**
     * load only calls send.
     */
    public void load() {
        send();
    }

    public void setListener(ReportedUsersListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
