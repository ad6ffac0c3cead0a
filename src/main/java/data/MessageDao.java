package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.ChatMessage;
import app.data.ChatMessageAdapter;
import app.model.LogTag;
import tb.o_2;

public class MessageDao extends BaseDao
{

	/**
	 * Every method logs and swallows exceptions, so writes give the caller no failure signal.
	 */
	public static void deleteById (int id)
	{
		try
		{
			o_2.b (ChatMessage.class)
				.u (ChatMessageAdapter.idProperty.b (id))
				.e ();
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
			o_2.b (ChatMessage.class)
				.u (ChatMessageAdapter.usernameProperty.b (username))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByUsername: " + e.toString ());
		}
	}


	public static void trimByUsername (String username, long timestamp)
	{
		try
		{
			// This uses the same username and time condition as loadEarlierMessages, so change the
			// two together.
			o_2.a ().b (ChatMessage.class)
				.u (ChatMessageAdapter.usernameProperty.b (username))
				.r (ChatMessageAdapter.timeProperty.g (timestamp))
				.e ();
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
			o_2.e (ChatMessage.class)
				.b (ChatMessageAdapter.reactionProperty.b (state))
				.u (ChatMessageAdapter.idProperty.b (id))
				.e ();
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
			o_2.e (ChatMessage.class)
				.b (ChatMessageAdapter.statusProperty.b (text))
				.u (ChatMessageAdapter.idProperty.b (id))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateStatus: " + e.toString ());
		}
	}


	public static void updateUsername (String oldUsername, String newUsername)
	{
		try
		{
			o_2.e (ChatMessage.class)
				.b (ChatMessageAdapter.usernameProperty.b (newUsername))
				.u (ChatMessageAdapter.usernameProperty.b (oldUsername))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateUsername: " + e.toString ());
		}
	}


	/**
	 * Returns an empty list rather than null on error, so callers can iterate the result directly.
	 */
	public static List<ChatMessage> loadEarlierMessages (
		String username,
		long timestamp)
	{
		try
		{
			return o_2.c ().b (ChatMessage.class)
				.u (ChatMessageAdapter.usernameProperty.b (username))
				.r (ChatMessageAdapter.timeProperty.g (timestamp))
				.u (ChatMessageAdapter.idProperty, true)
				.p ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error loadEarlierMessages: " + e.toString ());
		}
		return new ArrayList<ChatMessage> ();
	}

}
