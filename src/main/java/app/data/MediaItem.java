/*
 * Holds one stored image record: an id, a UID, full and thumbnail image bytes wrapped in
 * BinaryData, a username and a timestamp.
 */
package app.data;

import binary.BinaryData;
import storage.Persistable;

public class MediaItem
  extends Persistable
{
  public int mediaId;
  public String uid = "";
  public BinaryData fullImage = null;
  public BinaryData thumbnailImage = null;
  public long timestamp = 0L;
  public String username = "";

  public MediaItem()
  {
  }

  /**
   * Unlike the no-argument constructor, which leaves both images null, this one always creates
   * BinaryData wrappers.
   */
  public MediaItem(String uid, byte[] fullImage, byte[] thumbnailImage, String username, long timestamp)
  {
    this.uid = uid;
    this.fullImage = new BinaryData(fullImage);
    this.username = username;
    this.timestamp = timestamp;
    this.thumbnailImage = new BinaryData(thumbnailImage);
  }
}
