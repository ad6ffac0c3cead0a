/*
 * Enumerates age range filters and stores them as their ordinal, so null and 0 both mean All.
 */
package app.model;

import converter.TypeConverter;

public enum AgeRange {
  All,
  Below20s,
  In20s,
  Below20s_20s,
  Above20s,
  Below20s_Above20s,
  In20s_Above20s;

  public static final class AgeRangeConverter extends TypeConverter<Integer, AgeRange> {
    @Override
    public Integer toDbValue(AgeRange value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * For example 3 decodes to Below20s_20s.
     */
    public AgeRange toEnum(Integer value) {
      if (value == null)
        return AgeRange.values()[0];
      else
        return AgeRange.values()[value];
    }

  }
}
