/*
 * Deletes Clip rows by id and loads every Clip row. loadAll uses the same one-time CursorWindow
 * enlargement and retry as the other DAOs that have a windowSizeIncreased flag. This class keeps
 * its own flag, but the size it sets is the shared static field on CursorWindow.
 */
package data;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.Clip;
import app.data.ClipAdapter;
import app.model.LogTag;
import query.DbSession;

public class IdRecordDao extends BaseDao
{

	public static void deleteById (int id)
	{
		try
		{
			DbSession.delete (Clip.class)
				.where (ClipAdapter.idProperty.eq (id))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByID: " + e.toString ());
		}
	}


	// Set once the CursorWindow size has been increased
	private static boolean windowSizeIncreased = false;

	public static List<Clip> loadAll ()
	{
		try
		{
			return DbSession.select ().from (Clip.class)
				.queryList ();
		}
		catch (SQLiteBlobTooBigException f)
		{
			// Once this class has enlarged the window, a later oversized row is only logged, and
			// the method returns an empty list.
			if (! windowSizeIncreased)
			{
				try
				{
					// Change the size of the CursorWindow
					Field sCursorWindowSize = CursorWindow.class.getDeclaredField ("sCursorWindowSize");
					sCursorWindowSize.setAccessible (true);
					sCursorWindowSize.set (null, 5 * 1024 * 1024); // Increase window size 5 MB.
					windowSizeIncreased = true;
					// Recurses at most once because the flag is already true, so a second failure
					// is logged and its empty list is passed back up through this call.
					return loadAll ();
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
			ErrorLogger.log (LogTag.DB, "Error loadAll: " + e.toString ());
		}
		return new ArrayList<Clip> ();
	}

}
