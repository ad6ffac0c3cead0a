/*
 * Deletes and renames Conversation rows by username, logging any exception. updateUsername moves
 * every row of the old name to the new one, so if the new name already has rows, both sets end up
 * under it.
 */
package data;

import app.backup.ErrorLogger;
import app.data.ConvoThreadTable;
import app.data.Conversation;
import app.model.LogTag;
import query.DbSession;

public class UserDao extends BaseDao
{

	public static void deleteByUsername (String username)
	{
		try
		{
			DbSession.delete (Conversation.class)
				.where (ConvoThreadTable.username.eq (username))
				.execute ();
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
			DbSession.update (Conversation.class)
				.set (ConvoThreadTable.username.eq (newUsername))
				.where (ConvoThreadTable.username.eq (oldUsername))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}

}
