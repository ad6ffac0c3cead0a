/*
 * A Post that adds a favorited flag and keeps that flag when it is copied.
 */
package app.data;

import app.model.MessageKind;

public class TipsPost extends Post {
   public boolean favorited;

   public TipsPost() {
      this.favorited = false;
   }

   /**
    * Copies each listed Post field and favorited by plain assignment, so fields of reference type
    * are shared with the source instead of duplicated.
    */
   public TipsPost(TipsPost other) {
      this();
      this.favorited = other.favorited;
      this.replies = other.replies;
      this.votes = other.votes;
      this.lastEdited = other.lastEdited;
      this.edited = other.edited;
      this.editor = other.editor;
      this.flags = other.flags;
      this.hidden = other.hidden;
      this.postId = other.postId;
      this.subject = other.subject;
      this.summary = other.summary;
      this.body = other.body;
      this.timestamp = other.timestamp;
      this.mediaType = other.mediaType;
      this.score = other.score;
      this.pinned = other.pinned;
      this.anonymous = other.anonymous;
   }

   public TipsPost(String id, String username, String text, MessageKind mediaType) {
      super(id, username, text, mediaType, false);
      this.favorited = false;
   }

   /**
    * The arguments reach Post in a different order: self, time, count, likes, liked, a fixed
    * false, then pinType.
    */
   public TipsPost(String id, String username, String text, MessageKind mediaType, long time, int likes, int pinType, boolean liked, boolean favorited, boolean self, int count) {
      super(id, username, text, mediaType, self, time, count, likes, liked, false, pinType);
      this.favorited = favorited;
   }

   /**
    * other must be a TipsPost, because the cast throws ClassCastException for any other Post.
    */
   @Override
   public void copyFromPost(Post other) {
      super.copyFromPost(other);
      this.favorited = ((TipsPost)other).favorited;
   }
}
