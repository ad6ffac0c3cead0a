/*
 * Message subtype whose constructors forward every argument to Message unchanged and always pass
 * false for its sixth argument, which callers cannot set.
 */
package app.data;

import app.model.MessageKind;

public class PlainRecord extends Message {
  public PlainRecord() {
  }

  public PlainRecord(String id, String name, String avatar, String text, MessageKind kind) {
    super(id, name, avatar, text, kind, false);
  }

  public PlainRecord(String id, String name, String avatar, String text, MessageKind kind, long bookmarkTime, int bookmarkId, boolean likesImageOnly, int txt) {
    super(id, name, avatar, text, kind, false, bookmarkTime, bookmarkId, likesImageOnly, txt);
  }
}
