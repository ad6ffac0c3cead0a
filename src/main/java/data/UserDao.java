package data;

import app.backup.ErrorLogger;
import app.data.ConvoThreadTable;
import app.data.Conversation;
import app.model.LogTag;
import tb.o_2;

public class UserDao extends BaseDao
{

	/**
	 * Both methods log and swallow exceptions, so a failed delete or rename is invisible to the
	 * caller.
	 */
	public static void deleteByUsername (String username)
	{
		try
		{
			o_2.b (Conversation.class)
				.u (ConvoThreadTable.username.b (username))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	public static void updateUsername (String oldUsername, String newUsername)
	{
		try
		{
			o_2.e (Conversation.class)
				.b (ConvoThreadTable.username.b (newUsername))
				.u (ConvoThreadTable.username.b (oldUsername))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}

}
