package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.TipsPost;
import app.data.TipsPostTable;
import app.model.LogTag;
import tb.o_2;

public class FavoriteDao extends BaseDao
{

	public static void deleteByPid (String pid)
	{
		try
		{
			o_2.b (TipsPost.class)
				.u (TipsPostTable.pid.b (pid))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByPID: " + e.toString ());
		}
	}


	/**
	 * No pid condition is given here, unlike updateFavorites, and errors are only logged.
	 */
	public static void setAllFavorites ()
	{
		try
		{
			o_2.e (TipsPost.class)
				.b (TipsPostTable.favorited.b (true))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
	}


	/**
	 * Returns an empty list, never null, on error.
	 */
	public static List<TipsPost> selectFavorites ()
	{
		List<TipsPost> list = null;
		try
		{
			list = o_2.c ().b (TipsPost.class)
				.u (TipsPostTable.favorited.b (true))
				.p ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		if (list == null)
		{
			return new ArrayList<TipsPost> ();
		}
		return list;
	}


	/**
	 * Returns null on error, so callers must check for null.
	 */
	public static TipsPost findByPid (String pid)
	{
		try
		{
			return (TipsPost) o_2.c ().b (TipsPost.class)
				.u (TipsPostTable.pid.b (pid))
				.q ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		return null;
	}


	/**
	 * Failures are only logged, so after one the stored flag may not match favorited.
	 */
	public static void updateFavorites (String pid, boolean favorited)
	{
		try
		{
			o_2.e (TipsPost.class)
				.b (TipsPostTable.favorited.b (favorited))
				.u (TipsPostTable.pid.b (pid))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error updateFavorites: " + e.toString ());
		}
	}

}
