/*
 * Fetches tag and type counts from the discover trends endpoint and stores both lists in
 * DrawableCache's session with a single update call, then reports onSuccess. It mirrors FetchTags,
 * but feeds the Mixer cache instead of the ponder cache. A malformed reply leaves the cache
 * untouched and gives the generic onError.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.DrawableCache;
import app.data.NameCount;
/**
 * Loads the popular mixer tags and types into the drawable cache.
 */
public class GetTrends extends FormTask {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private Callback listener;

    public GetTrends() {
        super("https://backend.example/discover_gettrends");
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            // Both names() calls finish before update runs, so a bad types array also keeps the
            // tags out of the cache.
            DrawableCache.getInstance().session.update(names(o.getJSONArray("tags")), names(o.getJSONArray("types")));
            if (listener != null)
                listener.onSuccess();
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    /**
     * Turns {"n":"art","c":12} into NameCount("art", 12) in array order. A missing n or c throws.
     */
    private static ArrayList<NameCount> names(JSONArray arr) throws Exception {
        ArrayList<NameCount> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            list.add(new NameCount(arr.getJSONObject(i).getString("n"), arr.getJSONObject(i).getInt("c")));
        return list;
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
