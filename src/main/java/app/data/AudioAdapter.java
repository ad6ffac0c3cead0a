/*
 * Maps MediaMessage objects to rows of the `Audio` table for a DBFlow-style ORM. Static Column
 * objects name the six columns, the bind methods copy model fields into statement parameters, and
 * loadFromCursor copies them back. The parameter positions must match the column order in the SQL
 * strings returned below. The integer ID column is an autoincrement key held in model.sortOrder,
 * which getAutoIncrementingId and setAutoIncrementingId read and write.
 */
package app.data;

import binary.BinaryData;
import column.WrappedColumn;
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

public final class AudioAdapter extends ModelAdapter<MediaMessage> {

    public static final Column<Integer> idProperty = new Column(MediaMessage.class, "ID");

    /**
     * The UID column is written from and read into model.label.
     */
    public static final Column<String> uidProperty = new Column(MediaMessage.class, "UID");

    /**
     * The raw column value is a byte[] BLOB, while the model holds it wrapped in a BinaryData.
     */
    public static final WrappedColumn<byte[],BinaryData> audioProperty = new WrappedColumn(MediaMessage.class, "Audio");

    /**
     * The Username column is written from and read into model.mimeType.
     */
    public static final Column<String> usernameProperty = new Column(MediaMessage.class, "Username");

    public static final Column<Long> timestampProperty = new Column(MediaMessage.class, "Timestamp");

    /**
     * The Duration column is written from and read into model.kind.
     */
    public static final Column<Integer> durationProperty = new Column(MediaMessage.class, "Duration");

    /**
     * Lists the columns in the same order as the table definition.
     */
    public static final IProperty[] allProperties = { idProperty,uidProperty,audioProperty,usernameProperty,timestampProperty,durationProperty};

    public AudioAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * Binds UID through Duration at positions start+1 to start+5 and leaves out ID. With start 0
     * this fills the five placeholders of getInsertWithoutAutoIdQuery; with start 1 it fills
     * positions 2 to 6 after an ID bound at 1.
     */
    @Override
    public final void bindToInsertValues(DatabaseStatement statement, MediaMessage model, int start) {
        statement.bindStringOrNull(start + 1, model.label);

        final BinaryData data =model.data;
        // A null BinaryData binds SQL NULL instead of calling getBytes on it.
        statement.bindBlobOrNull(start + 2, data!=null ? data.getBytes() : null);

        statement.bindStringOrNull(start + 3, model.mimeType);
        statement.bindLong(start + 4, model.timestamp);
        statement.bindLong(start + 5, model.kind);
    }

    @Override
    public final void bindToUpdateValues(DatabaseStatement statement, MediaMessage model) {
        // ID goes first, and the remaining values shift by one, matching the six placeholders of
        // getInsertStatementQuery.
        statement.bindLong(1, model.sortOrder);
        bindToInsertValues(statement, model, 1);
    }

    /**
     * Binds seven parameters: the six SET values, then sortOrder again for the WHERE clause, so
     * the row's ID is rewritten to the value it already has.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, MediaMessage model) {
        statement.bindLong(1, model.sortOrder);
        statement.bindStringOrNull(2, model.label);

        final BinaryData data =model.data;
        statement.bindBlobOrNull(3, data!=null ? data.getBytes() : null);

        statement.bindStringOrNull(4, model.mimeType);
        statement.bindLong(5, model.timestamp);
        statement.bindLong(6, model.kind);
        statement.bindLong(7, model.sortOrder);
    }

    @Override
    public final boolean exists(MediaMessage model, DatabaseWrapper databaseWrapper) {
        // A sortOrder of 0 or below counts as never inserted and skips the query; otherwise the
        // method checks whether any row has that ID.
        return model.sortOrder > 0 && DbSession.selectCountOf().from(MediaMessage.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
    }

    @Override
    public final Number getAutoIncrementingId(MediaMessage model) {
        return model.sortOrder;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(MediaMessage model) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(idProperty.eq(model.sortOrder));
        return conditions;
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, MediaMessage model) {
        model.sortOrder = cursor.getIntOrDefault("ID");
        model.label = cursor.getStringOrDefault("UID");

        // If the Audio column is absent (index -1) or holds NULL, data becomes null; otherwise the
        // blob is wrapped in a new BinaryData.
        int index_audio = cursor.getColumnIndex("Audio");
        if(index_audio != -1 && !cursor.isNull(index_audio)) {
            model.data = new BinaryData(cursor.getBlob(index_audio));
        } else {
            model.data = null;
        }

        model.mimeType = cursor.getStringOrDefault("Username");
        model.timestamp = cursor.getLongOrDefault("Timestamp");
        model.kind = cursor.getIntOrDefault("Duration");
    }

    @Override
    public final MediaMessage newInstance() {
        return new MediaMessage();
    }

    @Override
    public final void setAutoIncrementingId(MediaMessage model, Number newRowId) {
        // Stores the row id generated by the database, narrowed to int.
        model.sortOrder = newRowId.intValue();
    }

    @Override
    public final Class<MediaMessage> getModelClass() {
        return MediaMessage.class;
    }

    @Override
    public final String getInsertWithoutAutoIdQuery() {
        return "INSERT INTO `Audio`(`UID`,`Audio`,`Username`,`Timestamp`,`Duration`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `Audio` SET `ID`=?,`UID`=?,`Audio`=?,`Username`=?,`Timestamp`=?,`Duration`=? WHERE `ID`=?";
    }

    @Override
    public final String getTableName() {
        return "`Audio`";
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `Audio`(`ID`,`UID`,`Audio`,`Username`,`Timestamp`,`Duration`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes repeated calls harmless. Because ID is an AUTOINCREMENT primary key,
        // SQLite assigns it when an insert leaves it out.
        return "CREATE TABLE IF NOT EXISTS `Audio`(`ID` INTEGER PRIMARY KEY AUTOINCREMENT, `UID` TEXT, `Audio` BLOB, `Username` TEXT, `Timestamp` INTEGER, `Duration` INTEGER)";
    }

    @Override
    public final ModelSaver<MediaMessage> createSingleModelSaver() {
        return new AutoIncrementModelSaver<>();
    }
}
