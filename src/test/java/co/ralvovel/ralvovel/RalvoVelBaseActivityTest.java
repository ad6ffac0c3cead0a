package co.ralvovel.ralvovel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The screens' shared progress dialog: it appears only for slow work and always goes away. */
@RunWith(RobolectricTestRunner.class)
public class RalvoVelBaseActivityTest {

    @Test
    public void progressShowsOnlyForSlowWorkAndIsRemovedWhenDone() {
        RalvoVelBaseActivity activity = Robolectric.buildActivity(RalvoVelBaseActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();

        // fast work: finished before the 450 ms delay, so nothing is ever shown
        activity.progressDialog.show(fm, "work");
        activity.progressDialog.finishProgress();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(fm.findFragmentByTag("work"));

        // slow work: shown after the delay, removed once finished
        activity.progressDialog.show(fm, "work");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(fm.findFragmentByTag("work"));
        activity.progressDialog.finishProgress();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(fm.findFragmentByTag("work"));
    }
}
