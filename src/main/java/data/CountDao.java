package data;

import app.backup.ErrorLogger;
import app.data.ShopItem;
import app.data.ShopItemAdapter;
import app.model.LogTag;
import tb.o_2;

/**
 * Updates the stored count of items.
 */
public class CountDao extends BaseDao
{

	public static void deleteById (String assetId)
	{
		try
		{
			o_2.b (ShopItem.class)
				.u (ShopItemAdapter.idProperty.b (assetId))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error DeleteByID: " + e.toString ());
		}
	}


	/**
	 * Errors are only logged, so a failed update or delete gives the caller no signal.
	 */
	public static void updateCount (String assetId, int count)
	{
		try
		{
			o_2.e (ShopItem.class)
				.b (ShopItemAdapter.countProperty.b (count))
				.u (ShopItemAdapter.idProperty.b (assetId))
				.e ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.DB, "Error UpdateCount: " + e.toString ());
		}
	}

}
