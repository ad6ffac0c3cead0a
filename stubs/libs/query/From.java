// Replacement for DBFlow 4's From/Where/Set query parts (DBFlow is not served by any registry), for this build.
package query;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseWrapper;
import database.FlowCursor;
import property.IProperty;
import structure.ModelAdapter;

/** A query on one table; values go to SQLite as parameters. */
public class From<T> {
    static final int SELECT = 0, COUNT = 1, DELETE = 2, UPDATE = 3;

    private final int kind;
    private final IProperty[] columns;
    private final Class<T> table;
    private final List<Operator> sets = new ArrayList<>();
    private final ConditionGroup where = ConditionGroup.clause();
    private final StringBuilder orderBy = new StringBuilder();
    private int limit = -1;

    From(int kind, IProperty[] columns, Class<T> table) {
        this.kind = kind;
        this.columns = columns;
        this.table = table;
    }

    public <X> From<X> from(Class<X> table) {
        return new From<>(kind, columns, table);
    }

    public From<T> set(Operator value) {
        sets.add(value);
        return this;
    }

    public From<T> where(Operator condition) {
        where.and(condition);
        return this;
    }

    public From<T> and(Operator condition) {
        where.and(condition);
        return this;
    }

    public From<T> orderBy(IProperty column, boolean ascending) {
        orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ",").append(column.getQuotedName()).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public From<T> limit(int count) {
        limit = count;
        return this;
    }

    /**
     * Puts a ? in the SQL and each value in args; DBFlow instead writes each value, escaped, into
     * the SQL text.
     */
    private String build(List<Object> args) {
        StringBuilder sql = new StringBuilder();
        String name = FlowManager.getModelAdapter(table).getTableName();
        if (kind == UPDATE) {
            sql.append("UPDATE ").append(name).append(" SET ");
            for (int i = 0; i < sets.size(); i++) {
                if (i > 0) sql.append(',');
                sets.get(i).appendAssignment(sql, args);
            }
        } else if (kind == DELETE) {
            sql.append("DELETE FROM ").append(name);
        } else if (kind == COUNT) {
            sql.append("SELECT COUNT(*) FROM ").append(name);
        } else {
            sql.append("SELECT ");
            if (columns == null || columns.length == 0) sql.append('*');
            for (int i = 0; columns != null && i < columns.length; i++) {
                sql.append(i > 0 ? "," : "").append(columns[i].getQuotedName());
            }
            sql.append(" FROM ").append(name);
        }
        if (!where.isEmpty()) {
            sql.append(" WHERE ");
            where.appendTo(sql, args);
        }
        sql.append(orderBy);
        if (limit >= 0) sql.append(" LIMIT ").append(limit);
        return sql.toString();
    }

    private DatabaseWrapper database() {
        return FlowManager.getDatabaseForTable(table).getWritableDatabase();
    }

    private FlowCursor query(DatabaseWrapper database) {
        List<Object> args = new ArrayList<>();
        String sql = build(args);
        String[] values = new String[args.size()];
        // Each value is bound as its String.valueOf text, so a number reaches SQLite as text
        // rather than as a bare literal.
        for (int i = 0; i < values.length; i++) values[i] = String.valueOf(args.get(i));
        return database.rawQuery(sql, values);
    }

    /** Runs a delete or an update. */
    public void execute() {
        List<Object> args = new ArrayList<>();
        String sql = build(args);
        database().execSQL(sql, args.toArray());
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> list = new ArrayList<>();
        try (FlowCursor cursor = query(database())) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        }
        return list;
    }

    public T querySingle() {
        limit = 1;
        List<T> list = queryList();
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasData(DatabaseWrapper database) {
        try (FlowCursor cursor = query(database)) {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }
}
