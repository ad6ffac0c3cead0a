package app.data;

import app.cache.ChatText;
import app.model.MessageKind;

/**
 * A comment in a VIP forum thread: the thread's post id, the comment's own id, who wrote it and
 * what, with its likes.
 */
public class Comment {
    public String postId;
    public String id;
    public String author;
    public String content;
    public MessageKind type;
    public long createdAt;
    public int likeCount;
    public boolean liked;

    public Comment() {
        postId = "";
        id = "";
        author = "";
        content = "";
        type = MessageKind.Text;
    }

    public Comment(String postId, String id, String author, String content, MessageKind type) {
        this.postId = postId;
        this.id = id;
        this.author = author;
        this.content = content;
        this.type = type;
        this.createdAt = ChatText.nowMillis();
    }

    public String timeAgo() {
        long diff = (ChatText.nowMillis() - createdAt) / 60000;
        if (diff < 2) return "now";
        if (diff < 120) return diff + " minutes ago";
        if (diff < 60 * 48) return (diff / 60) + " hours ago";
        return (diff / 60 / 24) + " days ago";
    }
}
