// Replacement for DBFlow 4's Operator (DBFlow is not served by any registry), for this build.
package query;

import java.util.List;

/** One condition, `column` op ?, whose value is passed as a parameter. */
public class Operator {
    private final String column;
    private final String operation;
    private final Object value;

    public Operator(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
    }

    /** Appends `column`=? for the SET part of an update. */
    void appendAssignment(StringBuilder sql, List<Object> args) {
        sql.append(column).append('=');
        if (value == null) {
            sql.append("NULL");
        } else {
            sql.append('?');
            args.add(value);
        }
    }

    /** Appends the SQL to sql and the parameter values to args. */
    void appendTo(StringBuilder sql, List<Object> args) {
        sql.append(column).append(operation);
        if (value == null) {
            sql.append("NULL");
        } else {
            sql.append('?');
            args.add(value);
        }
    }
}
