/*
 * Extends Message with votes, edit state and replies, plus size checks where line breaks weigh
 * extra; previews use a limit of 300 and the body 900.
 */
package app.data;

import app.cache.ChatText;
import app.model.MessageKind;
import java.util.ArrayList;

public class Post extends Message {
    public int votes;
    
    public long lastEdited;
    
    public ArrayList<? extends Message> replies;
    
    public boolean edited;
    
    public boolean hidden;
    
    public String editor;
    
    public Post() {
        votes = 0;
        lastEdited = 0;
        replies = new ArrayList<>();
        editor = "";
        edited = false;
        hidden = false;
    }
    
    // a line break weighs as much as 30 characters
    private boolean exceedsLineLimit(final String text, int limit) {
        final String[] lines = text.split("\r\n|\r|\n");    
        // Equals 29 per line plus the text length: for ab, newline, cd, split gives 2 lines and
        // length 5, so count is 60 + 5 - 2 = 63.
        int count = 30 * lines.length + text.length() - lines.length;
        return (count > limit);
    }
    
    private String truncate(final String text, int limit) {
        int numChars = 0;
        int i = 0;
        for (; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // Each carriage return or newline costs 30 and any other character 1; the loop stops
            // on the first character that pushes the total past the limit, or runs to the end.
            numChars += (c == '\r' || c == '\n') ? 30 : 1;
            if (numChars > limit) {
                break;
            }
        }
        // Backs off a tenth of the limit: 400 plain characters with limit 300 stop at i = 300, so
        // 270 are kept before the dots. Text within the limit is still cut, 50 characters to 20,
        // and end falls back to i when the back-off would go negative.
        int offset = limit / 10;
        int end = i - offset;
        if (end < 0) {
            end = i;
        }
        return text.substring(0, end) + "...";
    }
    
    public boolean exceedsPreviewLimit(final String text) {
        return exceedsLineLimit(text, 300);
    }
    
    public boolean exceedsBodyLimit() {
        return exceedsLineLimit(body, 900);
    }
    
    public void copyFromPost(Post copy) {
        super.copyFrom(copy);
        votes = copy.votes;
        edited = copy.edited;
        hidden = copy.hidden;
        lastEdited = copy.lastEdited;
        // The replies list is shared with the source, not duplicated.
        replies = copy.replies;
        editor = copy.editor;
    }
    
    public String preview(final String text) {
        return truncate(text, 300);
    }
    
    public String truncatedBody() {
        return truncate(body, 900);
    }
    
    public Post(final String from, final String summary, final String body, MessageKind mediaType, boolean anonymity) {
        this();
        this.timestamp = ChatText.nowMillis();
        this.postId = from;
        this.summary = summary;
        this.body = body;
        this.anonymous = anonymity;
        this.mediaType = mediaType;
    }
    
    public Post(final String from, final String summary, final String body, MessageKind mediaType, boolean anonymity,
            long timestamp, int votes, int score, boolean pinned, boolean edited, int flags) {
        this();
        this.postId = from;
        this.summary = summary;
        this.timestamp = timestamp;
        this.body = body;
        this.votes = votes;
        this.score = score;
        this.pinned = pinned;
        this.anonymous = anonymity;
        this.mediaType = mediaType;
        this.edited = edited;
        this.flags = flags;
    }
}
