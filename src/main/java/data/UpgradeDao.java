package data;

import app.backup.ErrorLogger;
import app.data.UserProfile;
import app.data.UserAdapter;
import app.model.LogTag;
import tb.o_2;

public class UpgradeDao extends BaseDao
{

	public static void deleteByUsername (String username)
	{
		try
		{
			o_2.b (UserProfile.class)
				.u (UserAdapter.usernameColumn.b (username))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	/**
	 * Failures are only logged, so a caller cannot tell whether the upgrade applied.
	 */
	public static void upgradeV15 ()
	{
		try
		{
			o_2.e (UserProfile.class)
				.b (UserAdapter.personalityColumn.b (""))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpgradeV15: " + e.toString ());
		}
	}

}
