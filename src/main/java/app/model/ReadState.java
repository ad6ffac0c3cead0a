/*
 * Enumerates read states stored by ordinal; null encodes as 0, which is Read, not Unread.
 */
package app.model;

import converter.TypeConverter;

public enum ReadState {
  Read,
  Unread;

  public static final class ReadStateConverter extends TypeConverter<Integer, ReadState> {
    @Override
    public Integer toDbValue(ReadState value) {
      return value == null ? 0 : value.ordinal();
    }
    /**
     * Only 0 and 1 decode; other values throw.
     */
    public ReadState toEnum(Integer value) {
      if (value == null)
        return ReadState.values()[0];
      else
        return ReadState.values()[value];

    }
  }
}
