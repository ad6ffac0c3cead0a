/*
 * Enumerates message kinds, translating them to and from short text tags and, through the
 * converter, to integers by ordinal.
 */
package app.model;

import converter.TypeConverter;

public enum MessageKind {
  Text,
  Image,

  StickerGift,

  Audio,
  Poll, 
  Rate;
  
  /**
   * Unknown tags fall back to Text; a null tag throws from the String switch.
   */
  public static MessageKind fromTag(String tag) {
    switch (tag) {
      case "convomessage": return Text;
      case "convoimage": return MessageKind.Image;
      case "convoaudio": return Audio;
      case "convopoll": return Poll;
      case "convorate": return Rate;
      default: return Text;
    }
  }
  
  /**
   * Text and StickerGift share the default tag, so toTag(StickerGift) followed by fromTag gives
   * Text.
   */
  public static String toTag(MessageKind kind) {
    switch (kind) {
      case Image:
        return "convoimage";
      case Audio:
        return "convoaudio";
      case Poll:
        return "convopoll";
      case Rate:
        return "convorate";
      default:
        return "convomessage";
    }
  }

  public static final class MessageKindConverter extends TypeConverter<Integer, MessageKind> {
    @Override
    public Integer toDbValue(MessageKind value) {
      return value == null ? 0 : value.ordinal();
    }
    /**
     * Null decodes to Text; 5 decodes to Rate.
     */
    public MessageKind toEnum(Integer value) {
      if (value == null)
        return MessageKind.values()[0];
      else
        return MessageKind.values()[value];
    }
  }

}
