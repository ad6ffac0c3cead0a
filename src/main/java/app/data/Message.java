/*
 * Base record for a posted message: identifiers, text parts, a timestamp, media kind, score and a
 * bit field of flags. The shorter constructor stamps the current time, and the longer one calls it
 * and then overwrites timestamp, score, pinned and flags with the given values.
 */
package app.data;

import app.cache.ChatText;
import app.model.MessageKind;

public class Message extends storage.Persistable {
    public String postId;
    
    public String subject;
    
    public String summary;
    
    public long timestamp;
    
    public String body;
    
    public MessageKind mediaType;
    
    public int score;
    
    public boolean pinned;
    
    public boolean anonymous;
    
    public int flags;  // bit 1 = starred, bit 2 = locked
    
    public Message() {
        postId = "";
        subject = "";
        summary = "";
        timestamp = 0;
        body = "";
        mediaType = MessageKind.Text;
        score = 0;
        pinned = false;
        anonymous = false;
        flags = 0;
    }
    
    /**
     * Tests the value-2 bit, so flags of 2 or 3 count as locked and 1 does not; isStarred tests
     * value 1 the same way.
     */
    public boolean isLocked() {
        return ((flags & 2) > 0);
    }
    
    public boolean isStarred() {
        return ((flags & 1) > 0);
    }
    
    /**
     * Copies every field except cached, which keeps the target's own value.
     */
    public void copyFrom(Message copy) {
        postId = copy.postId;
        subject = copy.subject;
        summary = copy.summary;
        timestamp = copy.timestamp;
        body = copy.body;
        mediaType = copy.mediaType;
        score = copy.score;
        pinned = copy.pinned;
        anonymous = copy.anonymous;
        flags = copy.flags;
    }
    
    public Message(final String author, final String subject, final String summary, final String body, MessageKind mediaType, boolean anonymous) {
        // The author argument is stored in postId.
        this.postId = author;
        this.subject = subject;
        this.summary = summary;
        this.body = body;
        this.timestamp = ChatText.nowMillis();
        this.score = 0;
        this.mediaType = mediaType;
        this.pinned = false;
        this.anonymous = anonymous;
        this.flags = 0;
    }
    
    public Message(final String author, final String subject, final String summary, final String body,
            MessageKind mediaType, boolean anonymous, long timestamp, int score, boolean pinned, int flags) {
        this(author, subject, summary, body, mediaType, anonymous);
        this.timestamp = timestamp;
        this.score = score;
        this.pinned = pinned;
        this.flags = flags;
    }

    /**
     * No constructor sets it, so it starts false.
     */
    public boolean cached; // read from the local database
}
