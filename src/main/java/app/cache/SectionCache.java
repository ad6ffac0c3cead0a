/*
 * Holds a singleton cache of sections by id together with downsized bitmaps by name. Re-putting a
 * section keeps the children and description already cached, and addPart and removePart keep count
 * in step with the children list. Bitmaps are loaded on first request and scaled through
 * BitmapCache, so BitmapCache.init must already have set its size limit.
 */
package app.cache;

import android.graphics.Bitmap;

import java.util.HashMap;

import app.data.Comment;
import app.data.Post2;
import app.model.ImageFormat;

public class SectionCache {
    private static SectionCache instance;

    private HashMap<String, Post2> sections;
    private HashMap<String, Bitmap> bitmaps;

    public static synchronized SectionCache getInstance() {
        if (instance == null) {
            instance = new SectionCache();
            instance.sections = new HashMap<>();
            instance.bitmaps = new HashMap<>();
        }

        return instance;
    }

    public Post2 getSection(String postId) {
        return sections.get(postId);
    }

    public void putSection(Post2 post) {
        // The incoming post takes over the cached children and description, so parts added with
        // addPart survive a refresh of the other fields.
        if (sections.containsKey(post.id)) {
            Post2 old = sections.get(post.id);
            post.children    = old.children;
            post.description = old.description;
        }

        sections.put(post.id, post);
    }

    public void addPart(Comment part) {
        // Parts for sections that are not cached are ignored.
        if (sections.containsKey(part.postId)) {
            Post2 post = sections.get(part.postId);
            post.children.add(part);
            post.count ++;
        }
    }

    public void removePart(String postId, String partId) {
        if (sections.containsKey(postId)) {
            Post2 post = sections.get(postId);

            // Only the first child with a matching id is removed, and count drops by one.
            for (int i = 0; i < post.children.size(); i ++) {
                if (post.children.get(i).id.equals(partId)) {
                    post.children.remove(i);
                    post.count --;
                    break;
                }
            }
        }
    }

    public void removeSection(String postId) {
        sections.remove(postId);
    }

    public Bitmap getBitmap(String filename) {
        if (!bitmaps.containsKey(filename)) {
            Bitmap image = MediaCache2.loadCachedBitmap(filename, ImageFormat.PNG);
            // A failed load stores null, and containsKey then stops later calls from loading
            // again.
            bitmaps.put(filename, BitmapCache.getInstance().scaleToFit(image));
        }

        return bitmaps.get(filename);
    }

    public void saveBitmap(String uid, Bitmap image) {
        // The file name gains a .png suffix, but the memory entry is keyed by the bare uid.
        MediaCache2.saveBitmap(uid + ".png", image);
        bitmaps.put(uid, BitmapCache.getInstance().scaleToFit(image));
    }
}
