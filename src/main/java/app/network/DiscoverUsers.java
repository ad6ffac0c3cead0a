/*
 * Posts a tag, region and offset to the discover list endpoint and turns the returned JSON array
 * into CachedValue cards in server order. While parsing, the element whose u is the current user
 * is also stored as the own card in DrawableCache, which DiscoverUpdate later reads. The listener
 * gets the list only when every element parses. Any exception gives one generic onError and no
 * partial list.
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
import app.cache.DrawableCache;
import app.data.CachedValue;
/**
 * Loads one page of mixer (discover) entries for a tag and region.
 */
public class DiscoverUsers extends FormTask {
    public interface DiscoverUsersListener extends ErrorListener {
        void onLoaded(ArrayList<CachedValue> profiles);
    }

    private String entry;
    private String region;
    private int offset;
    private DiscoverUsersListener listener;

    public DiscoverUsers(String entry, String region, int offset) {
        // Uses a 16-second timeout instead of FormTask's 9-second default, still with one retry.
        super("https://backend.example/discover_getusers", 16000);
        this.entry = entry;
        this.region = region;
        this.offset = offset;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // A null tag or region is sent as an empty string, so the form never carries null for
        // these keys.
        params.put("entry", entry == null ? "" : entry);
        params.put("region", region == null ? "" : region);
        params.put("offset", String.valueOf(offset));
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<CachedValue> profiles = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Each element needs the keys u, txt, type, asked, helped, time and mix. The mix
                // flag is true only when it equals 1, so 0 and 2 both give false. Because one card
                // is added per pass, profiles.get(i) below is this element's card.
                profiles.add(new CachedValue(o.getString("u"), o.getString("txt"), o.getInt("type"), o.getInt("asked"), o.getInt("helped"), o.getLong("time"), o.getInt("mix") == 1));
                // One's own card, kept so that saving it again keeps its figures (DiscoverUpdate).
                if (o.getString("u").equals(ContactCache.getInstance().getCurrentUserId()))
                    DrawableCache.getInstance().setMyProfile(profiles.get(i));
            }
            // This is reached only after the whole array parses. A failure part-way jumps to the
            // catch, even if the own card was already stored in DrawableCache.
            if (listener != null)
                listener.onLoaded(profiles);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(DiscoverUsersListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
