package data;

import java.util.List;

import app.backup.ErrorLogger;
import app.data.ActionMeta;
import app.data.ActionMetaAdapter;
import app.model.LogTag;
import app.model.Tab;
import tb.o_2;

public class ActionMetaDao extends BaseDao
{

	/**
	 * Errors are logged and swallowed, as in every method of this class, so callers get no failure
	 * signal.
	 */
	public static void deleteByUid (String uid, Tab scope)
	{
		try
		{
			o_2.b (ActionMeta.class)
				.u (ActionMetaAdapter.uidProperty.b (uid))
				.r (ActionMetaAdapter.scopeProperty.b (scope))
				.e ();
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
			List<ActionMeta> list = o_2.c ().b (ActionMeta.class)
				.u (ActionMetaAdapter.scopeProperty.b (Tab.Profile))
				.r (ActionMetaAdapter.blockedProperty.j (0))
				.p ();
			// A failure on one row ends the loop, and rows handled before it keep their change.
			for (ActionMeta dbActionMeta : list)
			{
				dbActionMeta.clearFlag (Tab.ALL);
				dbActionMeta.a ();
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
			o_2.e (ActionMeta.class)
				.b (ActionMetaAdapter.subbedProperty.b (false))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error unSubAll: " + e.toString ());
		}
	}


	/**
	 * Returns null on error rather than an empty list, so callers must check for null.
	 */
	public static List<ActionMeta> selectByScope (Tab scope)
	{
		try
		{
			return o_2.c ().b (ActionMeta.class)
				.u (ActionMetaAdapter.scopeProperty.b (scope))
				.p ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading DBActionMeta SelectByScope: " + e.toString ());
		}
		return null;
	}

}
