package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.AnonymousComment;
import app.data.PulsePostAdapter;
import app.model.LogTag;
import tb.o_2;

public class PostDao extends BaseDao
{

	/**
	 * Every write in this class logs and swallows exceptions without telling the caller.
	 */
	public static void deleteAll ()
	{
		try
		{
			o_2.b (AnonymousComment.class).e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteAllPosts: " + e.toString ());
		}
	}


	/**
	 * Returns an empty list rather than null on error.
	 */
	public static List<AnonymousComment> findRecentPosts ()
	{
		try
		{
			return o_2.c ().b (AnonymousComment.class)
				.t (PulsePostAdapter.timeProperty, false)
				.t (50)
				.p ();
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
			o_2.b (AnonymousComment.class)
				.u (PulsePostAdapter.pidProperty.b (pid))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error deleteByPID: " + e.toString ());
		}
	}


	/**
	 * Returns null on error, so callers must check for null.
	 */
	public static AnonymousComment findByPid (String pid)
	{
		try
		{
			return (AnonymousComment) o_2.c ().b (AnonymousComment.class)
				.u (PulsePostAdapter.pidProperty.b (pid))
				.q ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		return null;
	}


}
