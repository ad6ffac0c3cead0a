/*
 * Deletes and reads stored AnonymousComment rows: all at once, by pid, or as a capped batch
 * ordered by time. Exceptions are logged and swallowed.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.AnonymousComment;
import app.data.PulsePostAdapter;
import app.model.LogTag;
import query.DbSession;

public class PostDao extends BaseDao
{

	public static void deleteAll ()
	{
		try
		{
			// There is no where clause, so every AnonymousComment row is removed.
			DbSession.delete (AnonymousComment.class).execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteAllPosts: " + e.toString ());
		}
	}


	public static List<AnonymousComment> findRecentPosts ()
	{
		try
		{
			// Returns at most 50 rows, ordered on the time property with the flag false; a failure
			// returns an empty list from inside the catch.
			return DbSession.select ().from (AnonymousComment.class)
				.orderBy (PulsePostAdapter.timeProperty, false)
				.limit (50)
				.queryList ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error FindAllPosts: " + e.toString ());
			return new ArrayList<AnonymousComment> ();
		}
	}


	public static void deleteByPid (String pid)
	{
		try
		{
			DbSession.delete (AnonymousComment.class)
				.where (PulsePostAdapter.pidProperty.eq (pid))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error deleteByPID: " + e.toString ());
		}
	}


	public static AnonymousComment findByPid (String pid)
	{
		try
		{
			return (AnonymousComment) DbSession.select ().from (AnonymousComment.class)
				.where (PulsePostAdapter.pidProperty.eq (pid))
				.querySingle ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		// Returned after an exception, so callers must still check for null.
		return null;
	}


}
