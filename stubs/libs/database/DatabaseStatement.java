// Replacement for DBFlow 4's DatabaseStatement (DBFlow is not served by any registry), for this build.
package database;

import android.database.sqlite.SQLiteStatement;

/** A compiled statement; positions start at 1, and null values bind as NULL. */
public class DatabaseStatement {
    private final SQLiteStatement statement;

    DatabaseStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        // Null binds NULL, as in bindStringOrNull, unlike DBFlow's bindString, which passes null
        // on to SQLiteStatement.bindString, and that throws.
        if (value == null) statement.bindNull(index);
        else statement.bindString(index, value);
    }

    public void bindStringOrNull(int index, String value) {
        bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNumberOrNull(int index, Number value) {
        if (value == null) statement.bindNull(index);
        else if (value instanceof Double || value instanceof Float) statement.bindDouble(index, value.doubleValue());
        else statement.bindLong(index, value.longValue());
    }

    public void bindBlob(int index, byte[] value) {
        if (value == null) statement.bindNull(index);
        else statement.bindBlob(index, value);
    }

    public void bindBlobOrNull(int index, byte[] value) {
        bindBlob(index, value);
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public long executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void close() {
        statement.close();
    }
}
