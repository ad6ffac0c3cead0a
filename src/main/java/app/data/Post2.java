/*
 * Comment subtype with a display name, a timestamp, a child comment list and text fields, plus
 * timeAgo, which renders the timestamp's age as relative English text.
 */
package app.data;

import app.cache.ChatText;
import app.model.MessageKind;
import java.util.ArrayList;
import java.util.Locale;

public class Post2 extends Comment {
  public String displayName;

  public long timestamp;
  public int count;
  public ArrayList<Comment> children;
  public boolean flag;
  public String label;
  public String description;

  public Post2() {
    count = 0;
    children = new ArrayList();
    flag = false;
    label = "";
    id = "";
    displayName = "";
    description = "";
    timestamp = 0;
  }

  /**
   * photo is stored in displayName, and timestamp and createdAt share one instant from
   * ChatText.nowMillis.
   */
  public Post2(String name, String photo, String text, String type, String uid, MessageKind mediatype) {
    this();
    label = type;
    timestamp = ChatText.nowMillis();
    createdAt = timestamp;
    author = name;
    this.displayName = photo;
    this.content = text;
    this.id = uid;
    this.type = mediatype;
  }

  public String timeAgo() {
    // Integer division yields whole minutes elapsed: 150 gives "2 hours ago", 3000 gives "2 days
    // ago" (3000 / 1440), and under 2, including a negative difference, gives "now".
    long diff = (ChatText.nowMillis() - timestamp) / 60000;
    if (diff < 2) return "now";
    if (diff < 120) return String.format(Locale.getDefault(), "%d" + " minutes ago", diff);
    if (diff < 60 * 48) return String.format(Locale.getDefault(), "%d" + " hours ago", diff / 60);
    return String.format(Locale.getDefault(), "%d" + " days ago", diff / 60 / 24);
  }
}
