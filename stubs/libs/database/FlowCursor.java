// Replacement for DBFlow 4's FlowCursor (DBFlow is not served by any registry), for this build.
package database;

import android.database.Cursor;
import android.database.CursorWrapper;

/** A cursor whose by-name getters give the type's default for a missing column or a NULL. */
public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private int present(String columnName) {
        int index = getColumnIndex(columnName);
        return index != -1 && !isNull(index) ? index : -1;
    }

    public String getStringOrDefault(String columnName) {
        int index = present(columnName);
        return index == -1 ? null : getString(index);
    }

    public int getIntOrDefault(String columnName) {
        int index = present(columnName);
        return index == -1 ? 0 : getInt(index);
    }

    public long getLongOrDefault(String columnName) {
        int index = present(columnName);
        return index == -1 ? 0 : getLong(index);
    }

    public boolean getBoolean(int index) {
        return getInt(index) == 1;
    }
}
