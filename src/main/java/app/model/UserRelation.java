/*
 * Enumerates user relation kinds and persists each by ordinal, so null is stored as 0, the same as
 * AcceptedFriend.
 */
package app.model;

import converter.TypeConverter;

public enum UserRelation {
  
  AcceptedFriend,
  PendingFriendIn,
  PendingFriendOut,
  Stranger,
  DiscoverUser,
  SearchUser,
  PulseUser,
  VIPUsers, 
  TipsUser, PonderUser;

  public static final class UserRelationConverter extends TypeConverter<Integer, UserRelation> {
    @Override
    public Integer toDbValue(UserRelation value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * Null decodes to AcceptedFriend; 3 decodes to Stranger and 9 to PonderUser.
     */
    public UserRelation toEnum(Integer value) {
      if (value == null)
        return UserRelation.values()[0];
      else
        return UserRelation.values()[value];
    }
  }
}
