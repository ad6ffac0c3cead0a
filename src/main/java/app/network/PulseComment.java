/*
 * Posts a comment of the given kind to a pulse post. On reply it adds a locally built
 * AnonymousReply to PulseCache and hands the same object to the listener. The author is the
 * current user from ContactCache, and the time is taken when the reply arrives. No parsing happens
 * in onResponse, so it has no catch and no generic error path.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.PulseCache;
import app.data.AnonymousReply;
import app.model.MessageKind;
/**
 * Adds a comment to a pulse post; the listener gets the new comment.
 */
public class PulseComment extends FormTask {
    public interface PulseCommentListener extends ErrorListener {
        void onSuccess(AnonymousReply comment);
    }

    private String pid;
    private String text;
    private MessageKind kind;
    private PulseCommentListener listener;

    public PulseComment(String pid, String text, MessageKind kind) {
        super("https://backend.example/pulse_addcomment", 16000);
        this.pid = pid;
        this.text = text;
        this.kind = kind;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("pid", pid);
        params.put("text", text);
        // The kind is sent as its MessageKind.toTag string, the same form ParadiseTipsPostsRequest
        // reads back through fromTag.
        params.put("convoType", MessageKind.toTag(kind));
    }

    @Override
    public void onResponse(String response) {
        // The new comment is built from the local fields; only its id comes from the server.
        AnonymousReply comment = new AnonymousReply(pid, response, ContactCache.getInstance().getCurrentUserId(), text, kind, false, ChatText.nowMillis(), 0, false, 0);
        // The cache is updated before the callback, so the listener already finds the comment in
        // PulseCache.
        PulseCache.getInstance().addComment(comment);
        if (listener != null)
            listener.onSuccess(comment);
    }

    public void setListener(PulseCommentListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
