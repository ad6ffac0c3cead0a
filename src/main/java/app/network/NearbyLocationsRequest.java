/*
 * Posts the given usernames as one JSON array to the nearby-locations endpoint, then reads a JSON
 * object reply whose keys are contact ids. Each value is copied onto the cached contact with that
 * key, and the listener is told afterwards. Any parse or type failure sends one generic message to
 * onError instead. The listener is read when the reply arrives, so setListener must be called
 * before that.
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
/**
 * Loads the nearby names of the given users and stores them as their display names.
 */
public class NearbyLocationsRequest extends FormTask {
    public interface NearbyLocationsListener extends ErrorListener {
        void onSuccess();
    }

    private List<String> usernames;
    private NearbyLocationsListener listener;

    public NearbyLocationsRequest(List<String> usernames) {
        super("https://backend.example/nearby_getlocations");
        this.usernames = usernames;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The whole list travels as one form field holding its JSON text, so a list of ann and bo
        // is sent as ["ann","bo"].
        params.put("usernames", new JSONArray(usernames).toString());
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                UserProfile contact = ContactCache.getInstance().getContacts().get(key);
                // Keys with no cached contact are skipped; no new contact is created for them.
                if (contact != null) {
                    contact.displayName = o.getString(key);
                    ContactCache.getInstance().updateContact(contact, false);
                }
            }
            if (listener != null)
                listener.onSuccess();
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    /**
     * The parent keeps the listener for its error path, and this field keeps the typed reference
     * that onSuccess needs.
     */
    public void setListener(NearbyLocationsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
