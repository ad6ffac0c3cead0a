// Replacement for DBFlow 4's DatabaseWrapper (DBFlow is not served by any registry), for this build.
package database;

import android.database.sqlite.SQLiteDatabase;

/** An open SQLite database as the adapters, queries and migrations use it. */
public class DatabaseWrapper {
    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql, Object[] args) {
        database.execSQL(sql, args);
    }

    public FlowCursor rawQuery(String sql, String[] args) {
        return new FlowCursor(database.rawQuery(sql, args));
    }

    public DatabaseStatement compileStatement(String sql) {
        return new DatabaseStatement(database.compileStatement(sql));
    }
}
