/*
 * Caches one AnonymousSentMessage per username key. loadKeys must run first: it creates the map
 * and registers each known username with a null slot, which get fills lazily from UsernameRowDao
 * on first access. The three cache methods take the key from a ChatMessage's username through
 * extractId, and store and persist a new record only when that key is absent, so the first message
 * seen for a key decides what is kept. Two text helpers judge near-duplicates against recent
 * conversations and short texts carrying a link.
 */
package app.cache;

import android.graphics.Bitmap;
import android.util.Patterns;

import data.BaseDao;
import data.UsernameRowDao;
import app.data.AnonymousSentMessage;
import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.model.MessageKind;

import java.util.HashMap;
import java.util.List;

public class MessageCache {

    private static MessageCache instance;
    private HashMap<String, AnonymousSentMessage> messages;

    private MessageCache() {
    }

    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    // the 13 characters following the first ':'
    private String extractId(String msg) {
        // Without a ':' ix is -1, so the first 13 characters are taken. For "a:1234567890123xyz"
        // ix is 1, the length 18 passes the check against 15 and "1234567890123" is returned; a
        // shorter string yields "".
        int ix = msg.indexOf(':');
        if (msg.length() >= ix + 1 + 13) {
            return msg.substring(ix + 1, ix + 1 + 13);
        } else {
            return "";
        }
    }

    /**
     * Skips the query only when the key holds a loaded record; a null placeholder or an unknown
     * key both trigger it, and only the first row is kept. With no rows the map is left as it was.
     */
    private void fetchAndCache(String username) {
        if (messages.containsKey(username)) {
            if (messages.get(username) != null) {
                return;
            }
        }
        List<AnonymousSentMessage> results = UsernameRowDao.selectByUsername(username);
        if (results.size() > 0) {
            messages.put(username, results.get(0));
        }
    }

    /**
     * True for null placeholders too, so it says the key is known, not that a record is loaded.
     */
    public boolean contains(String username) {
        return messages.containsKey(username);
    }

    public void rename(String username, String customName) {
        // Stores customName in the record's text field; nothing happens if no record can be found.
        AnonymousSentMessage message = get(username);
        if (message != null) {
            message.text = customName;
            BaseDao.update(message);
        }
    }

    public AnonymousSentMessage get(String username) {
        fetchAndCache(username);
        return messages.get(username);
    }

    public void loadKeys(List<AnonymousSentMessage> all) {
        // Replaces the whole map, dropping any records fetched earlier.
        messages = new HashMap<>();
        for (AnonymousSentMessage message: all) {
            messages.put(message.username, null);
        }
    }

    public boolean isDuplicateMessage(String text, List<Conversation> toCompare) {
        if (toCompare != null) {
            // Checks at most the first five conversations and only the first message of each; a
            // similarity of 0.90 or more counts as a duplicate.
            for (int i = 0; i < toCompare.size() && i < 5; i++) {
                if (toCompare.get(i).messages != null
                        && toCompare.get(i).messages.size() > 0) {
                    if (ChatText.similarity(text, toCompare.get(i).messages.get(0).text) >= 0.90) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isLinkOnly(String text) {
        boolean foundLink = false;
        boolean linkOnly = false;

        // A word must match WEB_URL as a whole. "see example.com" gives true, but any text of 100
        // or more characters gives false even if it holds a link.
        for(String word : text.split("\\s+")) {
            if (Patterns.WEB_URL.matcher(word).matches()) {
                foundLink = true;
                break;
            }
        }

        // a link in a short text
        if (foundLink && text.length() < 100) {
            linkOnly = true;
        }

        return linkOnly;
    }

    public void cacheText(ChatMessage chatMessage) {
        String username = extractId(chatMessage.username);
        // When the message is not Text an empty record is still stored and saved, so the key is
        // taken and later messages for it are skipped.
        if (!messages.containsKey(username)) {
            AnonymousSentMessage message = new AnonymousSentMessage();
            if (chatMessage.mediaType == MessageKind.Text) {
                message = new AnonymousSentMessage(username, chatMessage.text,
                        chatMessage.time, chatMessage.mediaType, null, null);
            }
            messages.put(username, message);
            BaseDao.save(message);
        }
    }

    public void cacheImage(ChatMessage chatMessage, Bitmap bitmap) {
        String username = extractId(chatMessage.username);
        if (!messages.containsKey(username)) {
            AnonymousSentMessage message = new AnonymousSentMessage();
            if (chatMessage.mediaType == MessageKind.Image && bitmap != null) {
                // The first part from ChatText.splitAtSign becomes the custom name, and the bitmap
                // is kept as MediaCache2.compressJpeg output.
                String customName = ChatText.splitAtSign(chatMessage.text)[0];
                message = new AnonymousSentMessage(username, chatMessage.text,
                        chatMessage.time, chatMessage.mediaType, customName,
                        MediaCache2.compressJpeg(bitmap, true));
            }
            messages.put(username, message);
            BaseDao.save(message);
        }
    }

    public void cacheAudio(ChatMessage chatMessage, MediaMessage media) {
        String username = extractId(chatMessage.username);
        if (!messages.containsKey(username)) {
            AnonymousSentMessage message = new AnonymousSentMessage();
            // Same as cacheImage, but the raw bytes of the given media are stored.
            if (chatMessage.mediaType == MessageKind.Audio && media != null) {
                String customName = ChatText.splitAtSign(chatMessage.text)[0];
                message = new AnonymousSentMessage(username, chatMessage.text,
                        chatMessage.time, chatMessage.mediaType, customName, media.getBytes());
            }
            messages.put(username, message);
            BaseDao.save(message);
        }
    }
}
