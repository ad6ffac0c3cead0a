/*
 * Three integer resource identifiers, each assigned once in the static initializer.
 */
package app.resources;

public final class ResourceIds
{
  public static final int firstId;
  public static final int secondId;
  public static final int thirdId;

  static {
    firstId = 2131296709;
    secondId = 2131297293;
    thirdId = 2131297495;
  }

}
