/*
 * Enumerates friend request states and maps them to integers by ordinal, with null written as 0,
 * the same as NA.
 */
package app.model;

import converter.TypeConverter;

public enum FriendRequestState {
  NA,
  PendingIn,
  PendingOut,
  Accepted,
  Declined;

  public static final class FriendRequestStateConverter extends TypeConverter<Integer, FriendRequestState> {
    @Override
    public Integer toDbValue(FriendRequestState value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * For example 2 decodes to PendingOut and null to NA.
     */
    public FriendRequestState toEnum(Integer value) {
      if (value == null)
        return FriendRequestState.values()[0];
      else
        return FriendRequestState.values()[value];
    }

  }
}
