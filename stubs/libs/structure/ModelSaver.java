// Replacement for DBFlow 4's ModelSaver (DBFlow is not served by any registry), for this build.
package structure;

import database.DatabaseStatement;
import database.DatabaseWrapper;

/** Inserts, updates and saves models of one table through its adapter. */
public class ModelSaver<T> {
    ModelAdapter<T> adapter;

    /** Updates the row if the model exists, else inserts it. */
    public boolean save(T model) {
        DatabaseWrapper database = adapter.getDatabase();
        boolean exists = adapter.exists(model, database);
        if (exists) exists = update(model, database);
        if (!exists) exists = insert(model, database) > -1;
        return exists;
    }

    public boolean update(T model, DatabaseWrapper database) {
        DatabaseStatement statement = database.compileStatement(adapter.getUpdateStatementQuery());
        try {
            adapter.bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }

    /** Inserts without the autoincrement id and gives the model the new row id. */
    public long insert(T model, DatabaseWrapper database) {
        DatabaseStatement statement = database.compileStatement(adapter.getInsertWithoutAutoIdQuery());
        try {
            adapter.bindToInsertValues(statement, model, 0);
            return inserted(model, statement);
        } finally {
            statement.close();
        }
    }

    long inserted(T model, DatabaseStatement statement) {
        long id = statement.executeInsert();
        if (id > -1) adapter.setAutoIncrementingId(model, id);
        return id;
    }
}
