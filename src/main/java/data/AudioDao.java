/*
 * Stores and queries MediaMessage audio rows by uid, username and timestamp. loadAudios returns
 * rows at or after a timestamp, and trimByUsername deletes rows strictly before it, so both split
 * a conversation at the same cut-off. On an oversized row, loadAudios enlarges the process-wide
 * CursorWindow size by reflection and retries once. Every failure is logged, not thrown.
 */
package data;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteBlobTooBigException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.AudioAdapter;
import app.data.MediaMessage;
import app.model.LogTag;
import query.DbSession;

/**
 * Deals with stored audio data
 */
public class AudioDao extends BaseDao
{

	public static void deleteByUid (String uid)
	{
		try
		{
			DbSession.delete (MediaMessage.class)
				.where (AudioAdapter.uidProperty.eq (uid))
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
			DbSession.delete (MediaMessage.class)
				.where (AudioAdapter.usernameProperty.eq (username))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	// Set once the CursorWindow size has been increased
	private static boolean windowSizeIncreased = false;

	public static List<MediaMessage> loadAudios (
		String username,
		long timestamp)
	{
		try
		{
			return DbSession.select ().from (MediaMessage.class)
				.where (AudioAdapter.usernameProperty.eq (username))
				.and (AudioAdapter.timestampProperty.greaterThanOrEq (timestamp))
				.queryList ();
		}
		catch (OutOfMemoryError f)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
			// method then returns an empty list.
			ErrorLogger.log (LogTag.Global, "Too many audios for conversation: " + f.toString ());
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
					// 5 * 1024 * 1024 = 5,242,880 bytes. The field is static, hence the null
					// target, so the new size is shared by the whole process and not just this
					// DAO.
					sCursorWindowSize.set (null, 5 * 1024 * 1024); // Increase window size 5 MB.
					// The flag is set before the retry and never reset, so a second
					// SQLiteBlobTooBigException takes the else branch, and the retry's empty list
					// is what this call returns.
					windowSizeIncreased = true;
					return loadAudios (username, timestamp);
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
			ErrorLogger.log (LogTag.Global, "Error loading audios from database: " + e.toString ());
		}
		return new ArrayList<MediaMessage> ();
	}


	/**
	 * With timestamp 1000, a row at 999 is deleted and a row at 1000 stays, and that row is still
	 * returned by loadAudios.
	 */
	public static void trimByUsername (String username, long timestamp)
	{
		try
		{
			DbSession.delete ().from (MediaMessage.class)
				.where (AudioAdapter.usernameProperty.eq (username))
				.and (AudioAdapter.timestampProperty.lessThan (timestamp))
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
			DbSession.update (MediaMessage.class)
				.set (AudioAdapter.usernameProperty.eq (newUsername))
				.where (AudioAdapter.usernameProperty.eq (oldUsername))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}

}
