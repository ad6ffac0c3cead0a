package co.ralvovel.ralvovel.ui.paradise.tips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.tips.search.TipsSearchActivity;

// Tapping the search field of the Tips list opens the tag search for a result.
@RunWith(RobolectricTestRunner.class)
public class TipsPostActivityTest {

    @Test
    public void tappingTheSearchFieldOpensTheTagSearch() {
        TipsPostActivity activity = Robolectric.buildActivity(TipsPostActivity.class).setup().get();

        activity.findViewById(R.id.searchTxt).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TipsSearchActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(52, started.requestCode);
    }
}
