/*
 * Changes and reads ChatMessage rows by message id or by username. Updates and deletes of a single
 * message key on the id. Deletes, trims and renames of a whole conversation key on the username,
 * and loadEarlierMessages reads history before a timestamp. Failures are logged under LogTag.DB
 * and swallowed.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.ChatMessage;
import app.data.ChatMessageAdapter;
import app.model.LogTag;
import query.DbSession;

public class MessageDao extends BaseDao
{

	public static void deleteById (int id)
	{
		try
		{
			DbSession.delete (ChatMessage.class)
				.where (ChatMessageAdapter.idProperty.eq (id))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByID: " + e.toString ());
		}
	}


	public static void deleteByUsername (String username)
	{
		try
		{
			DbSession.delete (ChatMessage.class)
				.where (ChatMessageAdapter.usernameProperty.eq (username))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	/**
	 * Removes exactly the rows loadEarlierMessages would return for the same username and
	 * timestamp, since both keep only times strictly below it.
	 */
	public static void trimByUsername (String username, long timestamp)
	{
		try
		{
			DbSession.delete ().from (ChatMessage.class)
				.where (ChatMessageAdapter.usernameProperty.eq (username))
				.and (ChatMessageAdapter.timeProperty.lessThan (timestamp))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error TrimByUsername: " + e.toString ());
		}
	}


	public static void updateStatus (int id, int state)
	{
		try
		{
			DbSession.update (ChatMessage.class)
				.set (ChatMessageAdapter.reactionProperty.eq (state))
				.where (ChatMessageAdapter.idProperty.eq (id))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateStatus: " + e.toString ());
		}
	}


	public static void updateText (int id, String text)
	{
		try
		{
			DbSession.update (ChatMessage.class)
				.set (ChatMessageAdapter.statusProperty.eq (text))
				.where (ChatMessageAdapter.idProperty.eq (id))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateStatus: " + e.toString ());
		}
	}


	/**
	 * Renames only in the chat message table; the other tables are renamed through their own DAOs.
	 */
	public static void updateUsername (String oldUsername, String newUsername)
	{
		try
		{
			DbSession.update (ChatMessage.class)
				.set (ChatMessageAdapter.usernameProperty.eq (newUsername))
				.where (ChatMessageAdapter.usernameProperty.eq (oldUsername))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}


	/**
	 * With timestamp 1000, a message at 999 is returned and one at 1000 is not; the rows come back
	 * ordered by id, not by time.
	 */
	public static List<ChatMessage> loadEarlierMessages (
		String username,
		long timestamp)
	{
		try
		{
			return DbSession.select ().from (ChatMessage.class)
				.where (ChatMessageAdapter.usernameProperty.eq (username))
				.and (ChatMessageAdapter.timeProperty.lessThan (timestamp))
				.orderBy (ChatMessageAdapter.idProperty, true)
				.queryList ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error loadEarlierMessages: " + e.toString ());
		}
		// Reached only after an exception, since a successful query returns directly.
		return new ArrayList<ChatMessage> ();
	}

}
