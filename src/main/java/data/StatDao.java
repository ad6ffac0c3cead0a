/*
 * Reads weekly Stat rows by their epoch week number, either one week or a run of recent weeks.
 * Failures are logged and give null or an empty list.
 */
package data;

import java.util.ArrayList;
import java.util.List;

import app.backup.ErrorLogger;
import app.data.Stat;
import app.data.StatAdapter;
import app.model.LogTag;
import query.DbSession;

/**
 * Deals with weekly stats
 */
public class StatDao extends BaseDao
{

	public static Stat selectByWeek (int weekCount)
	{
		try
		{
			return DbSession.select ().from (Stat.class)
				.where (StatAdapter.epochProperty.eq (weekCount))
				.querySingle ();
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
			// The range is (currentWeek - weeks, currentWeek]: currentWeek 10 with weeks 4 covers
			// weeks 7, 8, 9 and 10, and weeks 0 or less matches nothing.
			int startWeek = currentWeek - weeks;
			return DbSession.select ().from (Stat.class)
				.where (StatAdapter.epochProperty.greaterThan (startWeek))
				.and (StatAdapter.epochProperty.lessThanOrEq (currentWeek))
				.orderBy (StatAdapter.epochProperty, true)
				.queryList ();
		}
		catch (Exception e)
		{
			ErrorLogger.log (LogTag.Global, "Error loading DBStat getLastWeeksStats: " + e.toString ());
		}

		return new ArrayList<Stat> ();
	}

}
