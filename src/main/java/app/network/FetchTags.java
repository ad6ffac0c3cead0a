/*
 * Fetches tag and type counts from the ponder tags endpoint and passes both lists to PonderCache's
 * session in one update call, then reports onSuccess. Both lists are built before update is
 * invoked. So if either array is missing or any entry is malformed, the cache is left unchanged
 * and the listener gets the generic onError.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.PonderCache;
import app.data.NameCount;
/**
 * Loads the popular ponder tags and types into the ponder cache.
 */
public class FetchTags extends FormTask {
    public interface TagsListener extends ErrorListener {
        void onSuccess();
    }

    private TagsListener listener;

    public FetchTags() {
        super("https://service.example/paradiseponder_gettags");
    }

    /**
     * There are no params of its own. The body is only the fromusername that FormTask adds.
     */
    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject o = new JSONObject(utf8(response));
            PonderCache.getInstance().session.update(names(o.getJSONArray("tags")), names(o.getJSONArray("types")));
            if (listener != null)
                listener.onSuccess();
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    /**
     * Maps entries such as {"n":"art","c":12} to NameCount("art", 12), keeping array order. A
     * missing n or c throws, which fails the whole response.
     */
    private static ArrayList<NameCount> names(JSONArray arr) throws Exception {
        ArrayList<NameCount> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            list.add(new NameCount(arr.getJSONObject(i).getString("n"), arr.getJSONObject(i).getInt("c")));
        return list;
    }

    public void setListener(TagsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
