/*
 * Enumerates gender filter options and maps them to integers by ordinal, null being written as 0
 * like All.
 */
package app.model;

import converter.TypeConverter;

public enum GenderFilter {
  All,
  Male,
  Female,
  Others;

  public static final class GenderFilterConverter extends TypeConverter<Integer, GenderFilter> {
    @Override
    public Integer toDbValue(GenderFilter value) {
      return value == null ? 0 : value.ordinal();
    }

    /**
     * For example 2 decodes to Female.
     */
    public GenderFilter toEnum(Integer value) {
      if (value == null)
        return GenderFilter.values()[0];
      else
        return GenderFilter.values()[value];
    }

  }
}
