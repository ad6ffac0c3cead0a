/*
 * FileNameGenerator record plus a Tab picked by its position in Tab.values(); an out-of-range
 * typeIndex throws ArrayIndexOutOfBoundsException.
 */
package app.data;

import app.model.Tab;

public class TypedRecord extends FileNameGenerator {
  public Tab scope;

  public TypedRecord(String fileName, String managedFileName, long timestamp, int typeIndex) {
    super(fileName, managedFileName, timestamp);
    scope = Tab.values()[typeIndex];
  }
}
