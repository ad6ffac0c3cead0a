/*
 * Manages the favorited flag of stored TipsPost rows keyed by pid, and also deletes and looks up
 * single posts. Errors are logged and swallowed. selectFavorites then falls back to an empty list
 * and findByPid to null.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.TipsPost;
import app.data.TipsPostTable;
import app.model.LogTag;
import query.DbSession;

public class FavoriteDao extends BaseDao
{

	public static void deleteByPid (String pid)
	{
		try
		{
			DbSession.delete (TipsPost.class)
				.where (TipsPostTable.pid.eq (pid))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByPID: " + e.toString ());
		}
	}


	public static void setAllFavorites ()
	{
		try
		{
			// There is no where clause, so every TipsPost row is marked favorited, not just one
			// pid.
			DbSession.update (TipsPost.class)
				.set (TipsPostTable.favorited.eq (true))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
	}


	public static List<TipsPost> selectFavorites ()
	{
		List<TipsPost> list = null;
		try
		{
			list = DbSession.select ().from (TipsPost.class)
				.where (TipsPostTable.favorited.eq (true))
				.queryList ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		// Covers both a caught exception and a null result from queryList, so callers always
		// receive a list.
		if (list == null)
		{
			return new ArrayList<TipsPost> ();
		}
		return list;
	}


	public static TipsPost findByPid (String pid)
	{
		try
		{
			return (TipsPost) DbSession.select ().from (TipsPost.class)
				.where (TipsPostTable.pid.eq (pid))
				.querySingle ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		return null;
	}


	/**
	 * Affects every row with this pid; a pid with no row changes nothing.
	 */
	public static void updateFavorites (String pid, boolean favorited)
	{
		try
		{
			DbSession.update (TipsPost.class)
				.set (TipsPostTable.favorited.eq (favorited))
				.where (TipsPostTable.pid.eq (pid))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error updateFavorites: " + e.toString ());
		}
	}

}
