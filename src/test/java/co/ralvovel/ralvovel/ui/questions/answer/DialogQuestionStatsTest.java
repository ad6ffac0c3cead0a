/*
 * Records today's counts of 4, 2 and 1 in the day stats tracker, then shows DialogQuestionStats
 * over a plain AppCompat activity and reads its line chart. Three data sets are expected, and the
 * first is labelled Helped. The last entry of each set holds the current week at x 0, so the sets
 * end with y values of 4, 2 and 1 in that order.
 */
package co.ralvovel.ralvovel.ui.questions.answer;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.cache.DayStatsTracker;
import co.ralvovel.ralvovel.R;

// J7: tapping the stats opens a chart of the weeks' answers, thanks and gifts, this week last.
@RunWith(RobolectricTestRunner.class)
public class DialogQuestionStatsTest {

    /**
     * Returns the set's last entry, which the test treats as the current week. An empty set would
     * make get(-1) throw.
     */
    private static Entry thisWeek(ILineDataSet set) {
        List<? extends Entry> entries = set.getEntries();
        return entries.get(entries.size() - 1);
    }

    @Test
    public void theChartShowsThisWeeksAnswersThanksAndGiftsAtNow() {
        // The three values are read back as the last y of the first, second and third data sets.
        DayStatsTracker.getInstance().addToday(4, 2, 1);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup, because an AppCompatActivity needs one when it
        // builds its views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();

        DialogQuestionStats dialog = new DialogQuestionStats();
        dialog.show(activity.getSupportFragmentManager(), "DialogQuestionStats");
        // Runs the pending main-looper work, so the dialog fragment is shown and its view exists
        // before findViewById.
        ShadowLooper.idleMainLooper();

        LineChart chart = dialog.getDialog().findViewById(R.id.chart);
        List<ILineDataSet> sets = chart.getData().getDataSets();
        assertEquals(3, sets.size());
        assertEquals("Helped", sets.get(0).getLabel());
        // The current week is placed at x 0.
        assertEquals(0f, thisWeek(sets.get(0)).getX(), 0f);
        assertEquals(4f, thisWeek(sets.get(0)).getY(), 0f);
        assertEquals(2f, thisWeek(sets.get(1)).getY(), 0f);
        assertEquals(1f, thisWeek(sets.get(2)).getY(), 0f);
    }
}
