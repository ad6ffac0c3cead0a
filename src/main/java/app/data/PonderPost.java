/*
 * Post subtype that adds a topic category, a rank, an answered flag, a second score and a
 * VoteState; copyFromPost copies these after the inherited fields.
 */
package app.data;

import app.model.MessageKind;
import app.model.TopicCategory;
import app.model.VoteState;

public class PonderPost extends Post {
  public TopicCategory category;
  public int rank;
  public boolean answered;
  public int score2;
  public VoteState extraInfo;

  public PonderPost() {
    category = TopicCategory.General;
    rank = 0;
    answered = false;
  }

  /**
   * Parameter names do not describe their targets: text goes to votes, imageURL to rank,
   * isPlaceholder to answered, isImage to score2 and useImage to extraInfo.
   */
  public PonderPost(String pid, String cid, String username, MessageKind mediaType, TopicCategory extraTag, int text, int imageURL, boolean isPlaceholder, int isImage, VoteState useImage) {
    super(pid, cid, username, mediaType, false);
    category = extraTag;
    votes = text;
    rank = imageURL;
    answered = isPlaceholder;
    score2 = isImage;
    extraInfo = useImage;
  }

  /**
   * Unlike the other full constructor, this one leaves votes untouched and passes 0 and false for
   * two Post arguments.
   */
  public PonderPost(String pid, String cid, String username, MessageKind mediaType, TopicCategory extraTag, int imageURL, boolean isPlaceholder, int isImage, VoteState useImage, long time, int bookmarkId, boolean flag, int temp) {
    super(pid, cid, username, mediaType, false, time, bookmarkId, 0, false, flag, temp);
    category = extraTag;
    rank = imageURL;
    answered = isPlaceholder;
    score2 = isImage;
    extraInfo = useImage;
  }


  @Override
  public void copyFromPost(Post src) {
    super.copyFromPost(src);
    // The cast throws ClassCastException unless src is a PonderPost, and by then the superclass
    // call has already copied the inherited fields.
    category = ((PonderPost) src).category;
    rank = ((PonderPost) src).rank;
    answered = ((PonderPost) src).answered;
    score2 = ((PonderPost) src).score2;
    extraInfo = ((PonderPost) src).extraInfo;
  }
}
