/*
 * Gives every DAO here save and update helpers that call the Persistable's own method and log any
 * exception under LogTag.DB instead of throwing it.
 */
package data;

import app.backup.ErrorLogger;
import app.model.LogTag;
import storage.Persistable;

public class BaseDao
{

	public static void save (Persistable object)
	{
		try
		{
			object.save ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error Save: " + e.toString ());
		}
	}


	public static void update (Persistable object)
	{
		try
		{
			object.update ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error Update: " + e.toString ());
		}
	}

}
