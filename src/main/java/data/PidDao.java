package data;

import app.backup.ErrorLogger;
import app.data.PonderPost;
import app.data.PonderPostAdapter;
import app.model.LogTag;
import tb.o_2;

public class PidDao extends BaseDao
{

	/**
	 * Errors are only logged, so a failed delete is invisible to the caller.
	 */
	public static void deleteByPid (String pid)
	{
		try
		{
			o_2.b (PonderPost.class)
				.u (PonderPostAdapter.pidColumn.b (pid))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByPID: " + e.toString ());
		}
	}


	/**
	 * Returns null on error, so callers must handle null.
	 */
	public static PonderPost selectByPid (String pid)
	{
		try
		{
			return (PonderPost) o_2.c ().b (PonderPost.class)
				.u (PonderPostAdapter.pidColumn.b (pid))
				.q ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		return null;
	}

}
