/*
 * Keeps a process-wide singleton that decodes, downsizes and holds chat image thumbnails, grouped
 * first by a key such as a username and then by image uid. init must run before the other methods,
 * because it creates the maps and sets the size limit that computeScale, scaleToFit and
 * prepareDrawable read. Thumbnails come from ImageDao in bulk or from storeBitmap, which also
 * saves the full image and its thumbnail through BaseDao.
 */
package app.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.HashSet;

import app.data.ChatMessage;
import app.data.MediaItem;
import data.BaseDao;
import data.ImageDao;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class BitmapCache {
    private static BitmapCache instance;

    /**
     * Outer key is the grouping key; the inner map goes from image uid to its downsized bitmap.
     */
    private HashMap<String, HashMap<String, Bitmap>> bitmaps;

    private int maxWidth;
    private int maxHeight;

    /**
     * Keys whose GIF drawables have been passed through prepareDrawable.
     */
    private HashSet<String> loadedKeys;

    private BitmapCache() {
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    // Divisor that shrinks the image so that it fits inside the given bounds.
    private float computeScale(int imageWidth, int imageHeight, int width, int height) {
        // When both sides are too large, the larger ratio wins so both fit: 1000x900 into 500x600
        // gives 2.0 against 1.5, so the result is 2.0 and the image becomes 500x450.
        if (imageWidth > width && imageHeight > height) {
            if (imageWidth / (float) width <= imageHeight / (float) height) {
                return imageHeight / (float) height;
            }
            return imageWidth / (float) width;
        } else if (imageWidth > width) {
            return imageWidth / (float) width;
        } else if (imageHeight > height) {
            return imageHeight / (float) height;
        }

        // Images already within bounds keep a divisor of 1, so nothing is ever enlarged.
        return 1;
    }

    private Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return null;

        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), width, height);
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), false);
    }

    public HashSet<String> getLoadedKeys() {
        return loadedKeys;
    }

    public HashMap<String, HashMap<String, Bitmap>> getBitmaps() {
        return bitmaps;
    }

    public void init(Context context) {
        bitmaps    = new HashMap<>();
        loadedKeys = new HashSet<>();

        float scale  = context.getResources().getDisplayMetrics().density;

        // Limits are 250 by 300 density-independent pixels rounded to real pixels: density 2.0
        // gives 500 by 600.
        this.maxWidth  = (int) (250 * scale + 0.5f);
        this.maxHeight = (int) (300 * scale + 0.5f);
    }

    public Bitmap loadBitmap(String uid) {
        byte[] array = ImageDao.loadImage(uid);
        return array != null ? BitmapFactory.decodeByteArray(array, 0, array.length) : null;
    }

    public void loadCache(String key, long latestTimestamp) {
        // Creates the group on first use so the put below has a map to write into.
        if (!bitmaps.containsKey(key)) {
            bitmaps.put(key, new HashMap<>());
        }

        for (MediaItem media : ImageDao.loadImages(key, latestTimestamp)) {
            // Bitmaps already cached for a uid are kept, and uids without thumbnail bytes are
            // skipped.
            if (bitmaps.get(key).containsKey(media.uid)) continue;

            byte[] array = media.thumbnailImage != null ? media.thumbnailImage.getBytes() : null;

            if (array != null) {
                bitmaps.get(key).put(media.uid, BitmapFactory.decodeByteArray(array, 0, array.length));
            }
        }
    }

    public Bitmap scaleToFit(Bitmap bitmap) {
        return scaleBitmap(bitmap, maxWidth, maxHeight);
    }

    public GifDrawable prepareDrawable(Resources resources, String key, GifDrawable drawable) {
        // Intrinsic sizes go through MediaCache2.dpToPx before being fitted to the same limits
        // used for bitmaps.
        int imageWidth  = MediaCache2.dpToPx(resources, drawable.getIntrinsicWidth());
        int imageHeight = MediaCache2.dpToPx(resources, drawable.getIntrinsicHeight());

        float scale = computeScale(imageWidth, imageHeight, maxWidth, maxHeight);
        drawable.setBounds(0, 0, (int) (imageWidth / scale), (int) (imageHeight / scale));
        // With Glide's GifDrawable, -1 makes the animation loop without end.
        drawable.setLoopCount(-1);

        loadedKeys.add(key);
        return drawable;
    }

    public void storeBitmap(ChatMessage info, Bitmap bitmap, boolean png) {
        if (info == null || bitmap == null) return;

        if (!bitmaps.containsKey(info.username)) {
            bitmaps.put(info.username, new HashMap<>());
        }

        // Only the downsized copy goes into memory; the original is still compressed into the
        // saved record below.
        Bitmap item = scaleToFit(bitmap);
        // The uid is the first element ChatText.splitAtSign returns for the message text.
        String uid  = ChatText.splitAtSign(info.text)[0];

        // An existing entry under this uid is not replaced, yet the record is still saved to
        // BaseDao.
        if (!bitmaps.get(info.username).containsKey(uid)) {
            bitmaps.get(info.username).put(uid, item);
        }

        MediaItem media = new MediaItem(uid, MediaCache2.compressJpeg(bitmap, png),
            MediaCache2.compressJpeg(item, true), info.username, info.time);
        BaseDao.save(media);
    }
}
