/*
 * Deletes and looks up PonderPost rows by pid, logging any exception under LogTag.DB or
 * LogTag.Global. When the lookup throws, selectByPid returns null, so callers must check for null
 * before using the post.
 */
package data;

import app.backup.ErrorLogger;
import app.data.PonderPost;
import app.data.PonderPostAdapter;
import app.model.LogTag;
import query.DbSession;

public class PidDao extends BaseDao
{

	public static void deleteByPid (String pid)
	{
		try
		{
			DbSession.delete (PonderPost.class)
				.where (PonderPostAdapter.pidColumn.eq (pid))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByPID: " + e.toString ());
		}
	}


	public static PonderPost selectByPid (String pid)
	{
		try
		{
			return (PonderPost) DbSession.select ().from (PonderPost.class)
				.where (PonderPostAdapter.pidColumn.eq (pid))
				.querySingle ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading SelectAll: " + e.toString ());
		}
		return null;
	}

}
