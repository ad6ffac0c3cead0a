/*
 * Message subtype that adds no fields or behaviour. Each of its constructors passes its arguments
 * unchanged to the matching Message constructor, so its data and any persistence come entirely
 * from Message.
 */
package app.data;

import app.model.MessageKind;

public class AnonymousReply extends Message {
    public AnonymousReply() {
    }

    public AnonymousReply(String commentId, String userId, String authorName, String bodyText, MessageKind contentType, boolean isPrivate) {
        super(commentId, userId, authorName, bodyText, contentType, isPrivate);
    }

    public AnonymousReply(String commentId, String userId, String authorName, String bodyText, MessageKind contentType, boolean isPrivate, long createdAt, int likeCount, boolean isEdited, int replyCount) {
        super(commentId, userId, authorName, bodyText, contentType, isPrivate, createdAt, likeCount, isEdited, replyCount);
    }
}
