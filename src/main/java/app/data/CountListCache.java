/*
 * Holds two lists of NameCount pairs together with the time they were last replaced, so callers
 * can reuse them for four hours. update swaps both lists and stamps the time, and isFresh compares
 * the time elapsed since then with the four-hour window. A new cache starts with empty lists and
 * savedAt 0.
 */
package app.data;

import app.cache.ChatText;

import java.util.ArrayList;

public class CountListCache {
    private long savedAt; // timestamp milliseconds when save occurred
    private ArrayList<NameCount>  primaryList;
    private ArrayList<NameCount>  secondaryList;

    public CountListCache() {
        this.savedAt = 0;
        this.primaryList = new ArrayList<NameCount>();
        this.secondaryList = new ArrayList<NameCount>();
    }

    public ArrayList<NameCount> getSecondaryList() {
        return this.secondaryList;
    }

    public ArrayList<NameCount> getPrimaryList() {

        return this.primaryList;
    }

    /**
     * Keeps the passed lists by reference, so later changes the caller makes to them show up here.
     */
    public void update(ArrayList<NameCount> primaryList, ArrayList<NameCount> secondaryList) {
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
        this.savedAt = ChatText.nowMillis();
    }

    /**
     * Returns true when fewer than 14,400,000 ms have passed since update. A cache that has never
     * been updated has savedAt 0, so the difference equals the current epoch time and the result
     * is false.
     */
    public boolean isFresh() {
        final long ttlMillis = 4 * 60 * 60 * 1000; // 4 hours
        final long nowMillis = ChatText.nowMillis();
        boolean outdated = nowMillis - savedAt < ttlMillis;
        return outdated;
    }
}
