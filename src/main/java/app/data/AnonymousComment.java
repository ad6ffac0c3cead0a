/*
 * Post subtype that adds an emotion and an audience group. Its constructors pass the shared fields
 * to Post, and copyFromPost extends Post's copy with the two extra fields.
 */
package app.data;

import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.MessageKind;

public class AnonymousComment extends Post {
    public Emotion emotion;
    public AudienceGroup audience;

    /**
     * Post's no-arg constructor runs implicitly before these defaults are set.
     */
    public AnonymousComment() {
        emotion = Emotion.Joy;
        audience = AudienceGroup.World;
    }

    @Override
    public void copyFromPost(Post post) {
        super.copyFromPost(post);
        // This cast throws ClassCastException when post is not an AnonymousComment. By then
        // super.copyFromPost has already copied the base fields into this object.
        AnonymousComment comment = (AnonymousComment) post;
        emotion = comment.emotion;
        audience = comment.audience;
    }

    public AnonymousComment(String postId, String userId, String bodyText, MessageKind contentType, boolean isPrivate, Emotion emotion, AudienceGroup audience) {
        super(postId, userId, bodyText, contentType, isPrivate);
        this.emotion = emotion;
        this.audience = audience;
    }

    public AnonymousComment(String postId, String userId, String bodyText, MessageKind contentType, boolean isPrivate, Emotion emotion, AudienceGroup audience, long createdAt, int rating, int replyCount, boolean isHidden, boolean isReliable, int moderationState) {
        super(postId, userId, bodyText, contentType, isPrivate, createdAt, rating, replyCount, isHidden, isReliable, moderationState);
        this.emotion = emotion;
        this.audience = audience;
    }
}
