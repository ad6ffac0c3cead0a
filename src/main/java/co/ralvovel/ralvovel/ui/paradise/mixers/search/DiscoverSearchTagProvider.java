/*
 * Declares a content provider that holds no data. Every URI gets the same item MIME type, queries
 * and inserts return null, and deletes and updates report zero rows.
 */
package co.ralvovel.ralvovel.ui.paradise.mixers.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DiscoverSearchTagProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning false reports to the platform that the provider did not load.
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The URI is not inspected, so every URI under this provider resolves to the single tag
        // item type.
        return "vnd.android.cursor.item/vnd.cc.tag";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
