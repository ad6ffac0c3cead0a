/*
 * Stores and queries MediaItem image rows by uid, username and timestamp. loadImage reads only the
 * full image column for one uid and returns its bytes. loadImages returns whole rows at or after a
 * timestamp, the same cut-off below which trimByUsername deletes. Only loadImage enlarges the
 * CursorWindow by reflection and retries on an oversized row; loadImages just logs. All failures
 * are logged rather than thrown.
 */
package data;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.MediaAdapter;
import app.data.MediaItem;
import app.model.LogTag;
import query.DbSession;

/**
 * Deals with stored image data
 */
public class ImageDao extends BaseDao
{

	public static void deleteByUid (String uid)
	{
		try
		{
			DbSession.delete (MediaItem.class)
				.where (MediaAdapter.uidColumn.eq (uid))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUID: " + e.toString ());
		}
	}


	public static void deleteByUsername (String username)
	{
		try
		{
			DbSession.delete (MediaItem.class)
				.where (MediaAdapter.usernameColumn.eq (username))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	// Set once the CursorWindow size has been increased
	private static boolean windowSizeIncreased = false;

	public static byte[] loadImage (String mguid)
	{
		try
		{
			// Only fullImageColumn is requested, and only fullImage is read from each result.
			List<MediaItem> list = DbSession.select (MediaAdapter.fullImageColumn)
				.from (MediaItem.class)
				.where (MediaAdapter.uidColumn.eq (mguid))
				.queryList ();
			// An empty result falls through to the null at the end, the same value a failure
			// gives.
			if (list.size () > 0)
			{
				byte[] byteArray = null;
				// If several rows share the uid, the last one with a non-null image wins; if every
				// image is null, the result is null.
				for (MediaItem item : list)
				{
					if (item.fullImage != null)
					{
						byteArray = item.fullImage.getBytes ();
					}
				}
				return byteArray;
			}
		}
		catch (OutOfMemoryError f)
		{
			ErrorLogger.log (LogTag.DB, "Image is too large: " + f.toString ());
		}
		catch (SQLiteBlobTooBigException f)
		{
			if (! windowSizeIncreased)
			{
				try
				{
					// Change the size of the CursorWindow
					Field sCursorWindowSize = CursorWindow.class.getDeclaredField ("sCursorWindowSize");
					sCursorWindowSize.setAccessible (true);
					sCursorWindowSize.set (null, 5 * 1024 * 1024); // Increase window size 5 MB.
					windowSizeIncreased = true;
					// Runs at most once because the flag is set first, so a second oversized row
					// in the retry is logged and returns null.
					return loadImage (mguid);
				}
				catch (Exception e)
				{
					ErrorLogger.log (LogTag.Global, "Error increasing size of database Row: " + f.toString ());
				}
			}
			else
			{
				ErrorLogger.log (LogTag.Global, "Error increasing size of database Row: " + f.toString ());
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error loading image from database: " + e.toString ());
		}
		return null;
	}


	public static List<MediaItem> loadImages (
		String username,
		long timestamp)
	{
		List<MediaItem> list = null;
		try
		{
			list = DbSession.select ().from (MediaItem.class)
				.where (MediaAdapter.usernameColumn.eq (username))
				.and (MediaAdapter.timestampColumn.greaterThanOrEq (timestamp))
				.queryList ();
		}
		catch (OutOfMemoryError e)
		{
			// Caught separately because OutOfMemoryError is not an Exception; list stays null and
			// becomes an empty list below.
			ErrorLogger.log (LogTag.Global, "Too many images for conversation: " + e.toString ());
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading images from database: " + e.toString ());
		}
		if (list == null)
		{
			return new ArrayList<MediaItem> ();
		}
		return list;
	}


	/**
	 * With timestamp 1000, a row at 999 is deleted and a row at 1000 stays, so loadImages still
	 * returns it.
	 */
	public static void trimByUsername (String username, long timestamp)
	{
		try
		{
			DbSession.delete ().from (MediaItem.class)
				.where (MediaAdapter.usernameColumn.eq (username))
				.and (MediaAdapter.timestampColumn.lessThan (timestamp))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error TrimByUsername: " + e.toString ());
		}
	}


	public static void updateUsername (String oldUsername, String newUsername)
	{
		try
		{
			DbSession.update (MediaItem.class)
				.set (MediaAdapter.usernameColumn.eq (newUsername))
				.where (MediaAdapter.usernameColumn.eq (oldUsername))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}

}
