/*
 * Enumerates message types with a display label from toString.
 */
package app.model;

public enum MessageType {
  ReplyExisting,

  FriendNormalMessage,
  FriendAnonymousMessage,

  NearbyAnonymousMessage,
  PulseMessage,
  TipsMessage,
  PonderMessage,
  DiscoverMessage;

  /**
   * Every constant other than the three checked below reads as Social.
   */
  @Override
  public String toString() {
    if (this == PulseMessage) return "Pulse";
    if (this == TipsMessage) return "Tips";
    if (this == PonderMessage) return "Ponder";
    return "Social";
  }

}
