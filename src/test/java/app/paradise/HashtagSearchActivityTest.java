/*
 * Feeds TipsSearchActivity a VIEW intent whose URI carries a #tag. Through a listener set on the
 * static ListenerHub, it checks that the tag reaches the notice listener exactly once and that the
 * search activity finishes itself.
 */
package app.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.cache.ListenerHub;
import co.ralvovel.ralvovel.ui.paradise.tips.search.TipsSearchActivity;

// A linkified #tag opens the Tips tag search, which hands the tag to the Tips list through the hub.
@RunWith(RobolectricTestRunner.class)
public class HashtagSearchActivityTest {

    @After
    public void tearDown() {
        // The notice listener is static; clearing it stops this test's capturing listener from
        // receiving notices in later tests.
        ListenerHub.setNoticeListener(null);
    }

    @Test
    public void aTagLinkIsPassedToTheTipsListAndTheSearchCloses() {
        ArrayList<String> shown = new ArrayList<>();
        ListenerHub.setNoticeListener(new ListenerHub.NoticeListener() {
            @Override public void show(String text) { shown.add(text); }
            @Override public void reset() { }
        });
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://co.ralvovel.ralvovel.ui.paradise.tips.search/#food"));
        link.setClass(org.robolectric.RuntimeEnvironment.getApplication(), TipsSearchActivity.class);

        // setup() takes the activity through create, start and resume, so the handover has already
        // happened when it returns.
        TipsSearchActivity activity = Robolectric.buildActivity(TipsSearchActivity.class, link).setup().get();

        assertEquals(1, shown.size());
        // The tag is delivered without its leading '#'.
        assertEquals("food", shown.get(0));
        assertTrue(activity.isFinishing());
    }
}
