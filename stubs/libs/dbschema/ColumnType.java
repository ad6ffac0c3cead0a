// Replacement for DBFlow 4's SQLiteType (DBFlow is not served by any registry), for this build.
package dbschema;

/** SQLite column types. */
public enum ColumnType {
    INTEGER, REAL, TEXT, BLOB
}
