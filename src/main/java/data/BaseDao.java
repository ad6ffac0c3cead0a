package data;

import app.backup.ErrorLogger;
import app.model.LogTag;
import yb.a_2;

public class BaseDao
{

	/**
	 * Save and update both log and swallow exceptions, so callers get no failure signal.
	 */
	public static void save (a_2 object)
	{
		try
		{
			object.a ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error Save: " + e.toString ());
		}
	}


	public static void update (a_2 object)
	{
		try
		{
			object.c ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error Update: " + e.toString ());
		}
	}

}
