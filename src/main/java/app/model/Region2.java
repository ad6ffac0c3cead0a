/*
 * Enumerates world regions with display names and stores them by ordinal, NONE taking 0 and also
 * standing in for null.
 */
package app.model;

import converter.TypeConverter;

public enum Region2 {
  NONE, 
  NorthAmerica,
  SouthAmerica,
  Europe,
  Australia,
  Asia,
  Africa;

  /**
   * Only the multi-word names are spelled out; Europe, Asia and the rest show their constant name.
   */
  @Override
  public String toString() {
    if (this == NONE) return "N/A";
    if (this == NorthAmerica) return "North America";
    if (this == SouthAmerica) return "South America";
    return super.toString();
  }


  public static final class RegionConverter extends TypeConverter<Integer, Region2> {
    @Override
    public Integer toDbValue(Region2 value) {
      return value == null ? 0 : value.ordinal();
    }

    public Region2 toEnum(Integer value) {
      if (value == null)
        return Region2.values()[0];
      else
        return Region2.values()[value];
    }

  }

}
