package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.Stat;
import app.data.StatAdapter;
import app.model.LogTag;
import tb.o_2;

/**
 * Deals with weekly stats
 */
public class StatDao extends BaseDao
{

	/**
	 * Returns null on error.
	 */
	public static Stat selectByWeek (int weekCount)
	{
		try
		{
			return o_2.c ().b (Stat.class)
				.u (StatAdapter.epochProperty.b (weekCount))
				.q ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading DBStat SelectByWeek: " + e.toString ());
		}
		return null;
	}


	public static List<Stat> selectLastWeeksStats (int currentWeek, int weeks)
	{
		try
		{
			// For example, currentWeek 40 and weeks 4 give startWeek 36, and weeks 0 gives
			// startWeek equal to currentWeek.
			int startWeek = currentWeek - weeks;
			return o_2.c ().b (Stat.class)
				.u (StatAdapter.epochProperty.d (startWeek))
				.r (StatAdapter.epochProperty.i (currentWeek))
				.u (StatAdapter.epochProperty, true)
				.p ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading DBStat getLastWeeksStats: " + e.toString ());
		}

		// Reached only after an error, and returns an empty list rather than null.
		return new ArrayList<Stat> ();
	}

}
