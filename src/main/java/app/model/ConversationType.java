/*
 * Enumerates conversation kinds and stores each by its ordinal, so new constants must go at the
 * end for stored integers to keep meaning the same kind.
 */
package app.model;

import converter.TypeConverter;

public enum ConversationType {

  WorldAnonymousRecived,
  WorldAnonymousSent,
  FriendAnonymousSent,
  FriendAnonymousRecived,
  Friend,
  WorldAnonymousPulled,

  PonderAsk_NA,
  PonderAnswer_NA,
  
  Nearby, 
  
  DiscoverPrivateChatReceived, DiscoverPrivateChatSent,
  PulseConvo, TipsConvo, PonderConvo;

  public static final class ConversationTypeConverter extends TypeConverter<Integer, ConversationType> {
    @Override
    public Integer toDbValue(ConversationType value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * Null decodes to WorldAnonymousRecived; 8 decodes to Nearby and 13 to PonderConvo.
     */
    public ConversationType toEnum(Integer value) {
      if (value == null)
        return ConversationType.values()[0];
      else
        return ConversationType.values()[value];
    }

  }
}
