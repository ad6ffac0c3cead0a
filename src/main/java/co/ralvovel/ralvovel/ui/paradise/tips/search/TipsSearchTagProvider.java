/*
 * Placeholder content provider that holds no data: query and insert return null, delete and update
 * report zero rows, and every URI reports the same item MIME type.
 */
package co.ralvovel.ralvovel.ui.paradise.tips.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TipsSearchTagProvider extends ContentProvider {
	@Override	public boolean onCreate()      												{return false;}
	@Override	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)		{return null;}
	/**
	 * The type string is fixed, and the uri argument is never read.
	 */
	@Override	public String getType(Uri uri)												{return "vnd.android.cursor.item/vnd.cc.tag";}
	@Override	public Uri insert(Uri uri, ContentValues values)							{return null;}
	@Override	public int delete(Uri uri, String selection, String[] selectionArgs)		{return 0;}
	@Override	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)		{return 0;}
}
