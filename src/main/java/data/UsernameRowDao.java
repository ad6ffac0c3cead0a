/*
 * Deletes and loads AnonymousSentMessage rows for a username. selectByUsername shares the one-time
 * CursorWindow enlargement used by the other DAOs that have a windowSizeIncreased flag. This class
 * keeps its own flag, but the size it sets is a static field on CursorWindow shared by the whole
 * process.
 */
package data;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.AnonymousSentMessage;
import app.data.AnonymousSentMessageAdapter;
import app.model.LogTag;
import query.DbSession;

public class UsernameRowDao extends BaseDao
{

	public static void deleteByUsername (String username)
	{
		try
		{
			DbSession.delete (AnonymousSentMessage.class)
				.where (AnonymousSentMessageAdapter.usernameProperty.eq (username))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	// Set once the CursorWindow size has been increased
	private static boolean windowSizeIncreased = false;

	public static List<AnonymousSentMessage> selectByUsername (String username)
	{
		try
		{
			return DbSession.select ().from (AnonymousSentMessage.class)
				.where (AnonymousSentMessageAdapter.usernameProperty.eq (username))
				.queryList ();
		}
		catch (SQLiteBlobTooBigException f)
		{
			// If this class has already enlarged the window, the oversized row is only logged and
			// an empty list is returned.
			if (! windowSizeIncreased)
			{
				try
				{
					// Change the size of the CursorWindow
					Field sCursorWindowSize = CursorWindow.class.getDeclaredField ("sCursorWindowSize");
					sCursorWindowSize.setAccessible (true);
					// 5 * 1024 * 1024 = 5,242,880 bytes, set on the class rather than on an
					// instance, hence the null target.
					sCursorWindowSize.set (null, 5 * 1024 * 1024); // Increase window size 5 MB.
					windowSizeIncreased = true;
					return selectByUsername (username);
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
			ErrorLogger.log (LogTag.DB, "Error SelectByUsername: " + e.toString ());
		}
		return new ArrayList<AnonymousSentMessage> ();
	}
}
