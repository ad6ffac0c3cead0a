package app.data;

import app.model.Tab;

public class TypedRecord extends FileNameGenerator {
  public Tab type;

  public TypedRecord(String fileName, String managedFileName, long timestamp, int typeIndex) {
    super(fileName, managedFileName, timestamp);
    // typeIndex must lie within Tab.values(), or this throws ArrayIndexOutOfBoundsException.
    type = Tab.values()[typeIndex];
  }
}
