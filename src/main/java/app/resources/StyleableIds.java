/*
 * Groups integer attribute arrays with small index constants, all fixed at compile time.
 * firstIndex and zeroIndex share the value 0, and oneIndex and secondIndex share 1, so either name
 * of a pair reads the same position.
 */
package app.resources;

public final class StyleableIds
{
  /**
   * The index constants span only 0 to 2, so they reach at most the first three entries of any
   * array here.
   */
  public static final int firstIndex = 0;
  public static final int oneIndex = 1;
  public static final int secondIndex = 1;
  public static final int twoIndex = 2;
  public static final int zeroIndex = 0;
  /**
   * Arrays differ in length, from two entries in styleableAttrs5 and styleableAttrs7 up to twelve
   * in styleableAttrs6.
   */
  public static final int[] styleableAttrs1 = {16843173, 16843551, 16844359, 2130968625, 2130969204};
  public static final int[] styleableAttrs2 = {2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107};
  public static final int[] styleableAttrs3 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969099, 2130969108, 2130969109, 2130969110, 2130969793};
  public static final int[] styleableAttrs4 = {16842755, 16842960, 16842961};
  public static final int[] styleableAttrs5 = {16842755, 16842961};
  public static final int[] styleableAttrs6 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
  public static final int[] styleableAttrs7 = {16843173, 16844052};

}
