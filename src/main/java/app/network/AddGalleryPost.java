/*
 * Sends the text and the kind as a server tag, and treats the response body as the new post id. On
 * success the post is added to MediaCache under the current user before the listener is called, so
 * a gallery reloaded from the callback already contains it.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.MessageKind;
/**
 * Adds a post to the current user's gallery; the listener gets the new post id.
 */
public class AddGalleryPost extends FormTask {
    public interface Callback extends ErrorListener {
        void onPosted(String pid);
    }

    private String text;
    private MessageKind kind;
    private Callback listener;

    public AddGalleryPost(String text, MessageKind kind) {
        super("https://api.service.example/usergallery_addpost", 16000);
        this.text = text;
        this.kind = kind;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("text", text);
        // MessageKind.toTag turns the enum into the convoType string the server receives.
        params.put("convoType", MessageKind.toTag(kind));
    }

    @Override
    public void onResponse(String response) {
        String me = app.cache.ContactCache.getInstance().getCurrentUserId();
        // The cached entry takes its time from the local clock, not from the server, and starts
        // with two zero numbers and an empty map.
        app.cache.MediaCache.getInstance().putItem(me, new app.data.Poll(response, me, kind, text, System.currentTimeMillis(), 0, 0, new java.util.HashMap<>()));
        if (listener != null)
            listener.onPosted(response);
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
