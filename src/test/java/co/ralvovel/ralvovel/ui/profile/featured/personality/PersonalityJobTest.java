/*
 * Drives the personality flow on a test phone against a local backend. Alice picks Leo, answers
 * the questions page by page, and saves. A second registered member then reads the stored sign and
 * result back. Both the on-screen labels and the backend's user info are checked.
 */
package co.ralvovel.ralvovel.ui.profile.featured.personality;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.RadarChart;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ZodiacSign;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.socialize.friends.Member;
import device.Phone;
import device.TestApp;

/** The personality screen from the app's start: pick an astro sign, take the test, save; the other user sees both. */
@RunWith(RobolectricTestRunner.class)
public class PersonalityJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once, before the class's tests run.
        backend = TestApp.startBackend();
    }

    @Test
    public void astroSignAndTestResult() throws Exception {
        Member bob = Member.register(backend, "bob", "Bobby");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "tap More", "tap btnProfile", "tap profile_personality");
        // The spinner item is chosen by Leo's date range text, and Ready confirms the prompt
        // before the questions open.
        run(phone, "spinner spinnerAstro " + ZodiacSign.Leo.getDateRange(), "tap btnTest", "tap Ready");
        RecyclerView list = phone.top().findViewById(R.id.questionList);
        for (int page = 0; page < 3; page++) {
            for (int row = 0; row < 6; row++) {
                list.scrollToPosition(row); // the person scrolls down to each question
                phone.settle();
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(row);
                // Only the first question of the first page gets plus3, and the other seventeen
                // answers are zero. The labels below expect this to give Materialistic at level
                // 100.
                h.itemView.findViewById(page == 0 && row == 0 ? R.id.plus3 : R.id.zero).performClick();
            }
            phone.settle(); // the screen shows the page's answers (Next, Done) before the person goes on
            run(phone, page < 2 ? "tap next" : "menu menu_profile_personality_done");
        }
        assertEquals("Materialistic (Level 100)", ((TextView) phone.find("personalityShort")).getText().toString());
        RadarChart chart = phone.top().findViewById(R.id.testChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(7, chart.getData().getDataSets().get(0).getEntries().size()); // one axis per motive pair
        run(phone, "menu menu_profile_save", "wait 2");
        assertEquals("ProfileActivity", phone.top().getClass().getSimpleName());
        assertTrue(((TextView) phone.find("astroResult")).getText().toString().contains("Leo"));
        // The profile screen shortens the level to "Lv.", where the personality screen wrote
        // "Level".
        assertEquals("Materialistic (Lv.100)", ((TextView) phone.find("testResult")).getText().toString());
        JSONObject info = new JSONObject(bob.call("user_getinfo", "tousername", "alice"));
        assertEquals(ZodiacSign.Leo.ordinal(), info.getInt("ast"));
        // trt holds the result as a JSON string inside the info object, so it is parsed a second
        // time to read m.
        assertEquals(100, new JSONObject(info.getString("trt")).getInt("m"));
    }
}
