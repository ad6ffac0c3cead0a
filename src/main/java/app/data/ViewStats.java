/*
 * Carries a view count and its JSON data.
 */
package app.data;

import org.json.JSONObject;

public class ViewStats {
    public int viewCount;
    public JSONObject json;

    public ViewStats() {
        viewCount = 0;
        json = new JSONObject();
    }

    /**
     * Counts below 5 give an empty string; 12 gives "12 Views".
     */
    public String formatViews() { return viewCount < 5 ? "" : viewCount + " Views"; }

    public ViewStats(int viewCount, JSONObject json) {
        this();
        this.viewCount = viewCount;
        this.json = json;
    }
}
