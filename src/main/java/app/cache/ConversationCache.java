/*
 * Keeps every stored Clip in an in-memory map keyed by id, filled once from IdRecordDao when the
 * singleton is first requested. Writes go to both the map and the store and then call
 * ListenerHub.syncNow(), while get and listByType read only the map, the latter sorted newest
 * first. Other helpers hand a clip's data bytes to MediaCache2 or decode them into a Bitmap.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import data.IdRecordDao;
import app.data.Clip;
import app.model.MessageKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationCache {
    private static ConversationCache instance;
    private HashMap<Integer, Clip> conversations;

    /**
     * Synchronized so concurrent first calls build one instance and load once; the map must exist
     * before loadAll, which fills it.
     */
    public static synchronized ConversationCache getInstance() {
        if (instance == null) {
            instance = new ConversationCache();
            instance.conversations = new HashMap();
            instance.loadAll();
        }
        return instance;
    }

    private void loadAll() {
        List<Clip> clipList = IdRecordDao.loadAll();
        for (Clip clip : clipList) {
            conversations.put(clip.id, clip);
        }
    }

    /**
     * Orders newer clips first: first.time 100 and second.time 250 give diff 150 and result 1, so
     * first sorts after second. Returning only the sign avoids casting a long difference to int.
     */
    private static int compareByTime(Clip first, Clip second) {
        long diff = second.time - first.time;

        return diff > 0 ? 1 : diff == 0 ? 0 : -1;
    }

    public void save(Clip clip) {
        if (conversations.containsKey(clip.id)) {
            Clip existing = conversations.get(clip.id);
            existing.copyFrom(clip);
            existing.update();
            // Reusing the cached object keeps anyone already holding it in step with the new
            // values.
            clip = existing;
        } else {
            clip.save();
        }

        conversations.put(clip.id, clip);
        ListenerHub.syncNow();
    }

    public void clearMedia(Clip clip) {
        if (clip != null && clip.data != null) {
            MediaCache2.writeAudioFile(clip.data.getBytes());
        }
    }

    /**
     * The store row is deleted even when the id was never cached.
     */
    public void remove(int id) {
        if (conversations.containsKey(id)) {
            conversations.remove(id);
        }

        IdRecordDao.deleteById(id);
        ListenerHub.syncNow();
    }

    /**
     * A clip not already in the map is neither added nor written, yet listeners are still synced.
     */
    public void update(Clip clip) {
        if (conversations.containsKey(clip.id)) {
            Clip existing = conversations.get(clip.id);
            existing.copyFrom(clip);
            existing.update();
        }

        ListenerHub.syncNow();
    }

    public Clip get(int id) {
        return conversations.get(id);
    }

    public ArrayList<Clip> listByType(MessageKind mediaType) {
        ArrayList<Clip> allByType = new ArrayList();
        for (Clip clip : conversations.values()) {
            if (clip.mediaType == mediaType) {
                allByType.add(clip);
            }
        }

        allByType.sort((first, second) -> {
            return compareByTime(first, second);
        });
        return allByType;
    }

    public Bitmap decodeBitmap(Clip clip) {
        Bitmap bitmap = null;

        // Returns null when the clip, its data or its bytes are missing, or when BitmapFactory
        // cannot decode the bytes.
        if (clip != null && clip.data != null) {
            byte[] bytes = clip.data.getBytes();
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }

        return bitmap;
    }
}
