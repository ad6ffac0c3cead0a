/*
 * Keeps one shared Stat record for the current week and adds answer, thumb-up and gift counts to
 * it. Reads and adds reload from StatDao whenever the record's epoch differs from currentDay(); a
 * missing row is created and saved by setToday.
 */
package app.cache;

import java.util.List;

import data.StatDao;
import app.data.Stat;

public class DayStatsTracker {
    // Singleton holding the stats of the current week
    private static DayStatsTracker instance;

    public static synchronized DayStatsTracker getInstance() {
        if (instance == null) {
            instance = new DayStatsTracker();
            instance.setToday(StatDao.selectByWeek(currentDay()));
        }
        return instance;
    }

    // Index of the current week since the epoch, weeks starting on Monday (UTC)
    public static int currentDay() {
        // Days since the epoch plus three, divided by seven: days 0 to 3 give week 0, and day 4
        // gives (4+3)/7 = 1.
        return (int) (((ChatText.nowMillis() / (24 * 60 * 60 * 1000) + 3) / 7));
    }

    private Stat today;

    private DayStatsTracker() {
    }

    public Stat getTodayStats() {
        if (today == null || today.epoch != currentDay())
            setToday(StatDao.selectByWeek(currentDay()));
        return today;
    }

    public List<Stat> getRecentStats() {
        return StatDao.selectLastWeeksStats(currentDay(), 8);
    }


    public void addToday(int addedwAnswers, int addedwThumbs, int addedwGifts) {
        if (today == null || today.epoch != currentDay()) {
            setToday(StatDao.selectByWeek(currentDay()));
        }
        today.answered += addedwAnswers;
        today.thumbUps += addedwThumbs;
        today.gifts += addedwGifts;
        // Persists the new totals right after each add.
        today.update();
    }

    public void setToday(Stat today) {
        if (today == null) {
            today = new Stat(currentDay());
            today.save();
        }
        this.today = today;
    }
}
