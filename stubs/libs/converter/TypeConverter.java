// Replacement for DBFlow 4's TypeConverter (DBFlow is not served by any registry), for this build.
package converter;

/** Converts a model value to the value stored in its column and back. */
public abstract class TypeConverter<DataClass, ModelClass> {

    public abstract DataClass toDbValue(ModelClass model);

    public abstract ModelClass toEnum(DataClass data);
}
