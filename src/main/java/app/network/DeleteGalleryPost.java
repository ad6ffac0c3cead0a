/*
 * Posts the post id for deletion. Only once the server answers is the post dropped from MediaCache
 * under the current user, and then onSuccess() fires.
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
 * Deletes one of the current user's gallery posts.
 */
public class DeleteGalleryPost extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private String pid;
    private Callback listener;

    public DeleteGalleryPost(String pid) {
        super("https://api.service.example/usergallery_delete");
        this.pid = pid;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
    }

    @Override
    public void onResponse(String response) {
        String me = app.cache.ContactCache.getInstance().getCurrentUserId();
        // The cached object is looked up by owner and pid first, because removeItem takes the post
        // itself rather than its id. A failed request leaves the cache untouched.
        app.cache.MediaCache.getInstance().removeItem(me, app.cache.MediaCache.getInstance().getItem(me, pid));
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
