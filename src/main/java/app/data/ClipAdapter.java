/*
 * Maps Clip objects to the Clip table, whose _id key the database assigns. The bind methods fill
 * the numbered placeholders of the query strings below in the same column order, and
 * loadFromCursor reads a row back by column name. The media kind passes through
 * MessageKindConverter, which the static column reaches through the adapter FlowManager returns,
 * and the payload is stored as a blob taken from BinaryData. Null kinds and payloads are written
 * as SQL NULL.
 */
package app.data;

import binary.BinaryData;
import column.ConvertedColumn;
import column.WrappedColumn;
import converter.TypeConverter;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.AutoIncrementModelSaver;
import structure.ModelAdapter;
import structure.ModelSaver;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.FlowManager;

public final class ClipAdapter extends ModelAdapter<Clip> {

    public static final Column<Integer> idProperty = new Column<>(Clip.class, "_id");

    public static final Column<String> textProperty = new Column<>(Clip.class, "Text");

    public static final Column<Long> timeProperty = new Column<>(Clip.class, "Time");

    /**
     * The column is static but the converter belongs to the adapter instance, so the lookup casts
     * the adapter registered for the class to ClipAdapter to reach it.
     */
    public static final ConvertedColumn<Integer, MessageKind> mediaTypeProperty = new ConvertedColumn<>(Clip.class, "MediaType", true, new ConvertedColumn.ConverterLookup() {

        @Override
        public TypeConverter getConverter(Class<?> cls) {
            return ((ClipAdapter) FlowManager.getModelAdapter(cls)).mediaTypeConverter;
        }
    });

    public static final WrappedColumn<byte[], BinaryData> dataProperty = new WrappedColumn<>(Clip.class, "Data");

    public static final IProperty[] allColumns = {idProperty, textProperty, timeProperty, mediaTypeProperty, dataProperty};
    
    private final MessageKind.MessageKindConverter mediaTypeConverter = new MessageKind.MessageKindConverter();
    
    public ClipAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseHolder) {
        super(databaseHolder);
    
    }
    
    /**
     * Binds the four non-key columns at start+1 to start+4; with start 0 they match the four
     * placeholders of getInsertWithoutAutoIdQuery.
     */
    @Override
    public final void bindToInsertValues(DatabaseStatement statement, Clip model, int start) {
        statement.bindStringOrNull(start + 1, model.text);
        statement.bindLong(start + 2, model.time);
        MessageKind messageKind = model.mediaType;
        statement.bindNumberOrNull(start + 3, messageKind != null ? mediaTypeConverter.toDbValue(messageKind) : null);
        BinaryData binaryData = model.data;
        statement.bindBlobOrNull(start + 4, binaryData != null ? binaryData.getBytes() : null);
    }
    
    /**
     * Binds _id at 1 and then calls bindToInsertValues with start 1, so Text, Time, MediaType and
     * Data land at 2 to 5, matching getInsertStatementQuery.
     */
    @Override
    public final void bindToUpdateValues(DatabaseStatement statement, Clip model) {
        statement.bindLong(1, model.id);
        bindToInsertValues(statement, model, 1);
    }
    
    /**
     * Matches getUpdateStatementQuery: placeholders 1 to 5 are the SET values, and the id is bound
     * again at 6 for the WHERE clause.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Clip model) {
        statement.bindLong(1, model.id);
        statement.bindStringOrNull(2, model.text);
        statement.bindLong(3, model.time);
        MessageKind messageKind = model.mediaType;
        statement.bindNumberOrNull(4, messageKind != null ? mediaTypeConverter.toDbValue(messageKind) : null);
        BinaryData binaryData = model.data;
        statement.bindBlobOrNull(5, binaryData != null ? binaryData.getBytes() : null);
        statement.bindLong(6, model.id);
    }
    
    /**
     * An id of 0 or below means the clip was never inserted, so no count query runs; a new Clip
     * starts with id 0.
     */
    @Override
    public final boolean exists(Clip model, DatabaseWrapper wrapper) {
        boolean exists = false;
        if (model.id > 0) {
            exists = DbSession.selectCountOf().from(Clip.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
        }
        return exists;
    }
    
    @Override
    public final Number getAutoIncrementingId(Clip model) {
        return model.id;
    }
    
    @Override
    public final ConditionGroup getPrimaryConditionClause(Clip model) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(idProperty.eq(model.id));
        return conditions;
    }
    
    @Override
    public final void loadFromCursor(FlowCursor cursor, Clip model) {
        model.id = cursor.getIntOrDefault("_id");
        model.text = cursor.getStringOrDefault("Text");
        model.time = cursor.getLongOrDefault("Time");
        // When MediaType is absent from the cursor or NULL, null goes to the converter, so the
        // kind becomes whatever toEnum gives for null.
        int columnIndex = cursor.getColumnIndex("MediaType");
        if (columnIndex == -1 || cursor.isNull(columnIndex)) {
            model.mediaType = mediaTypeConverter.toEnum(null);
        } else {
            model.mediaType = mediaTypeConverter.toEnum(cursor.getInt(columnIndex));
        }
        int columnIndex2 = cursor.getColumnIndex("Data");
        if (columnIndex2 == -1 || cursor.isNull(columnIndex2)) {
            model.data = null;
        } else {
            model.data = new BinaryData(cursor.getBlob(columnIndex2));
        }
    }
    
    @Override
    public final Clip newInstance() {
        return new Clip();
    }
    
    /**
     * Narrows the id the database returns to int with intValue.
     */
    @Override
    public final void setAutoIncrementingId(Clip clip, Number id) {
        clip.id = id.intValue();
    }
    
    @Override
    public final Class<Clip> getModelClass() {
        return Clip.class;
    }
    
    @Override
    public final ModelSaver<Clip> createSingleModelSaver() {
        return new AutoIncrementModelSaver<>();
    }
    
    /**
     * Leaves _id out so the database assigns it; bindToInsertValues with start 0 fills the four
     * placeholders.
     */
    @Override
    public final String getInsertWithoutAutoIdQuery() {
        return "INSERT INTO `Clip`(`Text`,`Time`,`MediaType`,`Data`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `Clip` SET `_id`=?,`Text`=?,`Time`=?,`MediaType`=?,`Data`=? WHERE `_id`=?";
    }
    
    @Override
    public final String getTableName() {
        return "`Clip`";
    }
    
    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `Clip`(`_id`,`Text`,`Time`,`MediaType`,`Data`) VALUES (?,?,?,?,?)";
    }
    
    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table untouched on repeated calls; AUTOINCREMENT keeps
        // SQLite from reusing ids of deleted rows.
        return "CREATE TABLE IF NOT EXISTS `Clip`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Data` BLOB)";
    }
}
