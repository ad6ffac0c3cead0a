/*
 * Posts the user's nearby entry as form fields: name, description, an image number, an on/off flag
 * and coordinates. On a response it only notifies the callback and keeps no local state.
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
 * Saves the current user's nearby entry and location.
 */
public class UpdateNearby extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private String name;
    private String description;
    private int image;
    private boolean enabled;
    private double latitude;
    private double longitude;
    private Callback listener;

    public UpdateNearby(String name, String description, int image, boolean enabled, double latitude, double longitude) {
        super("https://backend.example/nearby_update");
        this.name = name;
        this.description = description;
        this.image = image;
        this.enabled = enabled;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("name", name);
        params.put("description", description);
        params.put("image", String.valueOf(image));
        // The flag goes out as "1" or "0", not as "true" or "false".
        params.put("enabled", enabled ? "1" : "0");
        // String.valueOf(double) uses Java's decimal form. 51.5 gives "51.5", but a value below
        // 0.001 such as 0.0001 gives "1.0E-4".
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
    }

    @Override
    public void onResponse(String response) {
        // The response body is not read, so any response counts as success.
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(Callback listener) {
        // Registered with the base as well, so failures arrive through the same callback's
        // onError.
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
