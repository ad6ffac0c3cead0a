/*
 * Deletes and updates ShopItem rows by asset id, logging and swallowing any exception so callers
 * cannot tell whether the change happened.
 */
package data;

import app.backup.ErrorLogger;
import app.data.ShopItem;
import app.data.ShopItemAdapter;
import app.model.LogTag;
import query.DbSession;

/**
 * Updates the stored count of items.
 */
public class CountDao extends BaseDao
{

	public static void deleteById (String assetId)
	{
		try
		{
			DbSession.delete (ShopItem.class)
				.where (ShopItemAdapter.idProperty.eq (assetId))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByID: " + e.toString ());
		}
	}


	public static void updateCount (String assetId, int count)
	{
		try
		{
			// Sets the count to the given value rather than adding to it, so calling with 3 twice
			// still leaves 3.
			DbSession.update (ShopItem.class)
				.set (ShopItemAdapter.countProperty.eq (count))
				.where (ShopItemAdapter.idProperty.eq (assetId))
				.execute ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateCount: " + e.toString ());
		}
	}

}
