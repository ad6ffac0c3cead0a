// Replacement for DBFlow 4's ModelAdapter (DBFlow is not served by any registry), for this build.
package structure;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import cache.ModelCache;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import query.ConditionGroup;

/** Maps one model class to its table; each table's adapter fills in the SQL and the bindings. */
public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;
    private ModelSaver<T> modelSaver;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    /** The quoted table name. */
    public abstract String getTableName();

    public abstract T newInstance();

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    /** Binds every column but an autoincrement id, from position start + 1. */
    public abstract void bindToInsertValues(DatabaseStatement statement, T model, int start);

    /** Binds the UPDATE statement: every column, then the primary key for its WHERE. */
    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    /** The INSERT of every column. */
    public abstract String getInsertStatementQuery();

    public abstract String getUpdateStatementQuery();

    public abstract String getCreationQuery();

    /** Binds the INSERT of every column; an autoincrement table's adapter puts its id first. */
    public void bindToUpdateValues(DatabaseStatement statement, T model) {
        bindToInsertValues(statement, model, 0);
    }

    /** The INSERT without an autoincrement id column. */
    public String getInsertWithoutAutoIdQuery() {
        return getInsertStatementQuery();
    }

    public Number getAutoIncrementingId(T model) {
        return null;
    }

    public void setAutoIncrementingId(T model, Number id) {
    }

    public ModelCache<T> createModelCache() {
        return null;
    }

    public ModelSaver<T> createSingleModelSaver() {
        return new ModelSaver<>();
    }

    public synchronized ModelSaver<T> getModelSaver() {
        if (modelSaver == null) {
            modelSaver = createSingleModelSaver();
            modelSaver.adapter = this;
        }
        return modelSaver;
    }

    public DatabaseWrapper getDatabase() {
        return databaseDefinition.getWritableDatabase();
    }
}
