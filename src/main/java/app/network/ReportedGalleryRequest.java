/*
 * Sends an admin decision string for one user's gallery post. Only when the decision is exactly
 * "remove" is the item also dropped from MediaCache, once the server replies. Any other decision
 * leaves local state as it is.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.MediaCache;

/**
 * Admin decision on a reported gallery post.
 */
public class ReportedGalleryRequest extends FormTask {
    public interface ReportedGalleryListener extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private String pid;
    private String decision;
    private ReportedGalleryListener listener;

    public ReportedGalleryRequest(String username, String pid, String decision) {
        super("https://api.example/adminreportedgallery");
        this.username = username;
        this.pid = pid;
        this.decision = decision;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
        params.put("pid", pid);
        params.put("option", decision);
    }

    @Override
    public void onResponse(String response) {
        // equals is case-sensitive, so "Remove" would keep the cached item. The item is first
        // looked up in MediaCache by owner and post id, then passed to removeItem.
        if (decision.equals("remove"))
            MediaCache.getInstance().removeItem(username, MediaCache.getInstance().getItem(username, pid));
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(ReportedGalleryListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
