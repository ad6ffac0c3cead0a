// Replacement for DBFlow 4's WrapperProperty (DBFlow is not served by any registry), for this build.
package column;

import property.Column;

/** A column whose model type wraps the stored type, e.g. BinaryData around a BLOB. */
public class WrappedColumn<DataClass, ModelClass> extends Column<ModelClass> {

    public WrappedColumn(Class<?> table, String name) {
        super(table, name);
    }
}
