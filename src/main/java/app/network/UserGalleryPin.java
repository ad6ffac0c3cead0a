/*
 * Asks the server to pin post pid on user username's gallery. On a response it rewrites the cached
 * gallery flags for that user so that the pinned post is marked 1 and every other post 0, then
 * notifies the listener.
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
 * Pins a gallery post on its owner's profile.
 */
public class UserGalleryPin extends FormTask {
    public interface UserGalleryPinListener extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private String pid;
    private UserGalleryPinListener listener;

    public UserGalleryPin(String username, String pid) {
        super("https://api.service.example/usergallery_pin");
        this.username = username;
        this.pid = pid;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
        params.put("pid", pid);
    }

    @Override
    public void onResponse(String response) {
        // Every cached item is rewritten, so an earlier pin is cleared. If pid is not among the
        // cached items, all of them end up at 0.
        for (app.data.Poll item : app.cache.MediaCache.getInstance().getItems(username)) item.flags = item.postId.equals(pid) ? 1 : 0;
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(UserGalleryPinListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
