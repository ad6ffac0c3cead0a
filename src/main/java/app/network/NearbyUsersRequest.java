/*
 * Sends the caller's coordinates to the nearby-users endpoint and turns the JSON array reply into
 * NearbyUser objects, one per element, in server order. The listener receives the list only after
 * every element has parsed. If one element lacks any of its six fields, the partial list is
 * dropped and onError gets the generic message.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.NearbyUser;
/**
 * Loads the users with an enabled nearby entry.
 */
public class NearbyUsersRequest extends FormTask {
    public interface NearbyUsersListener extends ErrorListener {
        void onNearbyUsersLoaded(List<NearbyUser> users);
    }

    private double latitude;
    private double longitude;
    private NearbyUsersListener listener;

    public NearbyUsersRequest(double latitude, double longitude) {
        super("https://backend.example/nearby_getusers");
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // String.valueOf uses Java's default double text, e.g. 48.5 is sent as "48.5", and values
        // below 0.001 use exponent form such as "1.0E-4".
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
    }

    @Override
    public void onResponse(String response) {
        try {
            List<NearbyUser> users = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                users.add(new NearbyUser(o.getString("u"), o.getString("name"), o.getString("description"), o.getInt("image"), o.getDouble("lat"), o.getDouble("lon")));
            }
            // An empty array still reaches the listener, as an empty list.
            if (listener != null)
                listener.onNearbyUsersLoaded(users);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(NearbyUsersListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
