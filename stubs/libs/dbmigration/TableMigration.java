// Replacement for DBFlow 4's AlterTableMigration (DBFlow is not served by any registry), for this build.
package dbmigration;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseWrapper;
import database.FlowCursor;
import dbschema.ColumnType;

/** Adds columns to a table when the database version rises; a column already there is skipped. */
public class TableMigration<T> {
    private final Class<T> table;
    private final List<String> columns = new ArrayList<>();

    public TableMigration(Class<T> table) {
        this.table = table;
    }

    /** Subclasses add their columns here. */
    public void onPreMigrate() {
        columns.clear();
    }

    public TableMigration<T> addColumn(ColumnType type, String name) {
        columns.add("`" + name + "` " + type.name());
        return this;
    }

    public void migrate(DatabaseWrapper database) {
        String name = FlowManager.getModelAdapter(table).getTableName();
        List<String> present = new ArrayList<>();
        try (FlowCursor cursor = database.rawQuery("SELECT * FROM " + name + " LIMIT 0", null)) {
            for (String column : cursor.getColumnNames()) present.add("`" + column + "`");
        }
        for (String column : columns) {
            if (!present.contains(column.substring(0, column.lastIndexOf(' ')))) {
                database.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column, new Object[0]);
            }
        }
    }

    public void onPostMigrate() {
        columns.clear();
    }
}
