// Replacement for DBFlow 4's TypeConvertedProperty (DBFlow is not served by any registry), for this build.
package column;

import converter.TypeConverter;
import property.Column;

/** A column whose model value (an enum) is stored through the table adapter's converter. */
public class ConvertedColumn<DataClass, ModelClass> extends Column<ModelClass> {
    private final boolean convertToDB;
    private final ConverterLookup lookup;

    public interface ConverterLookup {
        TypeConverter getConverter(Class<?> table);
    }

    public ConvertedColumn(Class<?> table, String name, boolean convertToDB, ConverterLookup lookup) {
        super(table, name);
        this.convertToDB = convertToDB;
        this.lookup = lookup;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object toDbValue(ModelClass value) {
        return convertToDB && value != null ? lookup.getConverter(table).toDbValue(value) : value;
    }
}
