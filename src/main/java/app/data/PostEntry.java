/*
 * A Message subtype whose two argument constructors forward to Message, each passing false as the
 * sixth argument.
 */
package app.data;

import app.model.MessageKind;

public class PostEntry extends Message {
   public PostEntry() {
   }

   public PostEntry(String id, String parentId, String username, String text, MessageKind mediaType) {
      super(id, parentId, username, text, mediaType, false);
   }

   /**
    * The extra time, likes, liked and pinType values follow that false flag, in Message's order.
    */
   public PostEntry(String id, String parentId, String username, String text, MessageKind mediaType, long time, int likes, boolean liked, int pinType) {
      super(id, parentId, username, text, mediaType, false, time, likes, liked, pinType);
   }
}
