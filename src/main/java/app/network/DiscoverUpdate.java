/*
 * Posts the user's Mixer choices to the discover-update endpoint: real and anonymous visibility,
 * proOnly and the bio text. Once the server answers, they are copied into the cached UserSettings
 * and the own card in DrawableCache is rebuilt. Settings are written first, then the card, then
 * the listener is told, so a listener that redraws reads both updated values.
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
import app.cache.DrawableCache;
import app.data.CachedValue;
import app.settings.UserPrefs;
import app.settings.UserSettings;

/**
 * Saves the current user's mixer (discover) entry.
 */
public class DiscoverUpdate extends FormTask {
    public interface DiscoverUpdateListener extends ErrorListener {
        void onSuccess();
    }

    private boolean mixer;
    private boolean anonymous;
    private int proOnly;
    private String message;
    private DiscoverUpdateListener listener;

    public DiscoverUpdate(boolean mixer, boolean anonymous, int proOnly, String message) {
        super("https://backend.example/discover_update");
        this.mixer = mixer;
        this.anonymous = anonymous;
        this.proOnly = proOnly;
        this.message = message;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Both flags go out as "1" or "0", and proOnly as decimal text. For example, true, false
        // and 50 become mixer=1, anon=0 and proOnly=50.
        params.put("mixer", mixer ? "1" : "0");
        params.put("anon", anonymous ? "1" : "0");
        params.put("proOnly", String.valueOf(proOnly));
        params.put("message", message);
    }

    @Override
    public void onResponse(String response) {
        // The saved card is kept as the user's Mixer settings and shown as the own (⋆Me⋆) card.
        UserSettings settings = UserPrefs.getInstance().cache;
        settings.setDiscoverableReal(mixer);
        settings.setDiscoverableAnon(anonymous);
        settings.setDiscoverRepNeeded(proOnly);
        settings.setDiscoverBio(message);
        // The card keeps its asked and helped figures (as the last list load gave them).
        CachedValue card = DrawableCache.getInstance().getMyProfile();
        // The new card has the current user id, the new message, -1 in the type slot, the previous
        // card's total and level, the current time and the mixer flag. Only message, time and
        // mixer change from what the list last gave.
        DrawableCache.getInstance().setMyProfile(new CachedValue(ContactCache.getInstance().getCurrentUserId(), message, -1, card.total, card.level, ChatText.nowMillis(), mixer));
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * Same as send(), kept as a second entry point for callers.
     */
    public void execute() {
        send();
    }

    public void setListener(DiscoverUpdateListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
