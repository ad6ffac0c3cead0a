/*
 * Deletes UserProfile rows by username and runs upgradeV15, which overwrites the personality
 * column in every UserProfile row, logging failures under LogTag.DB.
 */
package data;

import app.backup.ErrorLogger;
import app.data.UserProfile;
import app.data.UserAdapter;
import app.model.LogTag;
import query.DbSession;

public class UpgradeDao extends BaseDao
{

	public static void deleteByUsername (String username)
	{
		try
		{
			DbSession.delete (UserProfile.class)
				.where (UserAdapter.usernameColumn.eq (username))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	public static void upgradeV15 ()
	{
		try
		{
			// There is no where clause, so every profile row is changed.
			DbSession.update (UserProfile.class)
				.set (UserAdapter.personalityColumn.eq (""))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpgradeV15: " + e.toString ());
		}
	}

}
