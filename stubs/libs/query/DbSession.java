// Replacement for DBFlow 4's SQLite query builder entry (DBFlow is not served by any registry), for this build.
package query;

import property.IProperty;

/** Starts a query: select, count, delete or update. */
public final class DbSession {

    private DbSession() {
    }

    public static From<Object> select(IProperty... columns) {
        return new From<>(From.SELECT, columns, null);
    }

    public static From<Object> selectCountOf() {
        return new From<>(From.COUNT, null, null);
    }

    public static From<Object> delete() {
        return new From<>(From.DELETE, null, null);
    }

    public static <T> From<T> delete(Class<T> table) {
        return new From<>(From.DELETE, null, table);
    }

    public static <T> From<T> update(Class<T> table) {
        return new From<>(From.UPDATE, null, table);
    }
}
