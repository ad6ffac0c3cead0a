// Replacement for DBFlow 4's Property (DBFlow is not served by any registry), for this build.
package property;

import query.Operator;

/** A column of a table; its comparisons make the conditions of a query. */
public class Column<T> implements IProperty {
    protected final Class<?> table;
    private final String name;

    public Column(Class<?> table, String name) {
        this.table = table;
        this.name = name;
    }

    @Override
    public String getQuotedName() {
        return "`" + name + "`";
    }

    /** The value as stored in the column. */
    protected Object toDbValue(T value) {
        return value;
    }

    public Operator eq(T value) {
        return new Operator(getQuotedName(), value == null ? " IS " : "=", toDbValue(value));
    }

    public Operator notEq(T value) {
        return new Operator(getQuotedName(), value == null ? " IS NOT " : "!=", toDbValue(value));
    }

    public Operator lessThan(T value) {
        return new Operator(getQuotedName(), "<", toDbValue(value));
    }

    public Operator lessThanOrEq(T value) {
        return new Operator(getQuotedName(), "<=", toDbValue(value));
    }

    public Operator greaterThan(T value) {
        return new Operator(getQuotedName(), ">", toDbValue(value));
    }

    public Operator greaterThanOrEq(T value) {
        return new Operator(getQuotedName(), ">=", toDbValue(value));
    }
}
