/*
 * Singleton cache of rounded profile drawables keyed by user id. It also holds a session count
 * list, a conversations map and the user's own discover profile value. getInstance builds
 * everything on the first call, reading the user id from ContactCache and the bio and discoverable
 * flag from preferences. ContactCache therefore needs its user id set beforehand for myProfile to
 * carry it.
 */
package app.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import app.data.CachedValue;
import app.data.CountListCache;
import app.model.ImageFormat;
import app.settings.UserPrefs;

public class DrawableCache {
    public CountListCache session;
    private HashMap<String, CachedValue> conversations;
    private HashMap<String, Drawable> drawables;
    private CachedValue myProfile;
    private static DrawableCache instance;

    public synchronized static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
            instance.session = new CountListCache();
            instance.conversations = new HashMap<>();
            instance.drawables = new HashMap<>();
            instance.myProfile = new CachedValue(ContactCache.getInstance().getCurrentUserId(), UserPrefs.getInstance().cache.getDiscoverBio(), -1, 0, 0, ChatText.nowMillis(), UserPrefs.getInstance().cache.isDiscoverableReal());
        }
        return instance;
    }

    /**
     * Looks for the bitmap on the contact first, then in cached PNG files, and caches the rounded
     * drawable per uid. On a miss, later calls for that uid find the stored default drawable and
     * return it until cacheBitmap replaces it.
     */
    public Drawable getDrawable(Resources res, String uid) {
        if (!drawables.containsKey(uid)) {
            Bitmap bitmap = null;
            if (ContactCache.getInstance().getContacts().containsKey(uid))
                bitmap = ContactCache.getInstance().getContacts().get(uid).image;
            if (bitmap == null)
                bitmap = MediaCache2.loadCachedBitmap(uid, ImageFormat.PNG);
            if (bitmap == null) {
                // Cache the default picture but report that no own picture exists yet
                bitmap = MediaCache2.getInstance().defaultProfile;
                drawables.put(uid, MediaCache2.toRoundedDrawable(res, bitmap, 20f));
                return null;
            }
            drawables.put(uid, MediaCache2.toRoundedDrawable(res, bitmap, 20f));
        }
        return drawables.get(uid);
    }

    public CachedValue getMyProfile() {
        return myProfile;
    }

    /**
     * Saves the bitmap as key.png and replaces any cached drawable for that key, including a
     * default stored by getDrawable.
     */
    public void cacheBitmap(Resources res, String key, Bitmap bitmap) {
        MediaCache2.saveBitmap(key + ".png", bitmap);
        drawables.put(key, MediaCache2.toRoundedDrawable(res, bitmap, 20f));
    }

    public void setMyProfile(CachedValue myProfile) {
        this.myProfile = myProfile;
    }
}
