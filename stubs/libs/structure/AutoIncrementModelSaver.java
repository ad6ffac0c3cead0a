// Replacement for DBFlow 4's AutoIncrementModelSaver (DBFlow is not served by any registry), for this build.
package structure;

import database.DatabaseStatement;
import database.DatabaseWrapper;

/** Inserts a model that already has an id with that id, else lets SQLite assign one. */
public class AutoIncrementModelSaver<T> extends ModelSaver<T> {

    @Override
    public long insert(T model, DatabaseWrapper database) {
        Number id = adapter.getAutoIncrementingId(model);
        if (id == null || id.longValue() <= 0) return super.insert(model, database);
        DatabaseStatement statement = database.compileStatement(adapter.getInsertStatementQuery());
        try {
            adapter.bindToUpdateValues(statement, model);
            return inserted(model, statement);
        } finally {
            statement.close();
        }
    }
}
