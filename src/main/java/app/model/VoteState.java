/*
 * Enumerates vote states and stores them by ordinal, so null and NONE both become 0.
 */
package app.model;

import converter.TypeConverter;

public enum VoteState {
  NONE,
  UP,
  DOWN;

  public static final class VoteStateConverter extends TypeConverter<Integer, VoteState> {
    @Override
    public Integer toDbValue(VoteState value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * 1 decodes to UP and 2 to DOWN.
     */
    public VoteState toEnum(Integer value) {
      if (value == null)
        return VoteState.values()[0];
      else
        return VoteState.values()[value];
    }
  }
}
