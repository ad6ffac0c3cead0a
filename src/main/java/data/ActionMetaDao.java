/*
 * Reads and changes stored ActionMeta rows through DbSession, filtered by uid, scope or flag
 * columns. Each method logs its own exceptions under LogTag.Global instead of throwing.
 * selectByScope then returns null, not an empty list, so its callers must check for null.
 */
package data;

import java.util.List;

import app.backup.ErrorLogger;
import app.data.ActionMeta;
import app.data.ActionMetaAdapter;
import app.model.LogTag;
import app.model.Tab;
import query.DbSession;

public class ActionMetaDao extends BaseDao
{

	/**
	 * Deletes only rows that match both uid and scope, so the same uid under another Tab scope is
	 * kept.
	 */
	public static void deleteByUid (String uid, Tab scope)
	{
		try
		{
			DbSession.delete (ActionMeta.class)
				.where (ActionMetaAdapter.uidProperty.eq (uid))
				.and (ActionMetaAdapter.scopeProperty.eq (scope))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error deleteByUID: " + e.toString ());
		}
	}


	public static void unreportAll ()
	{
		try
		{
			List<ActionMeta> list = DbSession.select ().from (ActionMeta.class)
				.where (ActionMetaAdapter.scopeProperty.eq (Tab.Profile))
				.and (ActionMetaAdapter.blockedProperty.notEq (0))
				.queryList ();
			// Each matching row is changed and saved on its own, so an exception part way through
			// ends the loop and leaves the rows already saved as they are.
			for (ActionMeta dbActionMeta : list)
			{
				dbActionMeta.clearFlag (Tab.ALL);
				dbActionMeta.save ();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error unReportAll: " + e.toString ());
		}
	}


	public static void unsubscribeAll ()
	{
		try
		{
			DbSession.update (ActionMeta.class)
				.set (ActionMetaAdapter.subbedProperty.eq (false))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error unSubAll: " + e.toString ());
		}
	}


	public static List<ActionMeta> selectByScope (Tab scope)
	{
		try
		{
			return DbSession.select ().from (ActionMeta.class)
				.where (ActionMetaAdapter.scopeProperty.eq (scope))
				.queryList ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading DBActionMeta SelectByScope: " + e.toString ());
		}
		return null;
	}

}
