/*
 * Checks PulseFilterDialog against a FilterData the test owns. Ticking a box or a radio button
 * writes into that same object at once. The positive button runs the registered callback and
 * closes the dialog. The neutral button clears the filter and re-ticks the defaults, but leaves
 * the dialog open and the callback unrun. Both tests go through open(), which hosts the dialog in
 * a fresh, themed activity.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.model.CommentScope;
import app.ui.pulse.FilterData;
import co.ralvovel.ralvovel.R;

// The filter dialog edits the feed's FilterData in place; Filter hands it back to the feed.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PulseFilterDialogTest {

    /**
     * applied is a one-element array so the lambda can set it. The tests read applied[0] to learn
     * whether the callback given to setResetListener ran; they expect it on the positive button
     * only.
     */
    private AlertDialog open(FilterData filter, boolean[] applied) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup(), because AppCompat views need an AppCompat theme by the
        // time the activity is created and the dialog inflates.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        PulseFilterDialog dialog = new PulseFilterDialog(filter);
        dialog.setResetListener(() -> applied[0] = true);
        dialog.show(activity.getSupportFragmentManager(), "PulseFilterDialog");
        // Idling the main looper runs the pending fragment transaction from show(), so getDialog()
        // returns the shown dialog rather than nothing.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void choicesEditTheFeedFilterAndFilterAppliesThem() {
        FilterData filter = new FilterData();
        boolean[] applied = {false};
        AlertDialog dialog = open(filter, applied);

        ((CheckBox) dialog.findViewById(R.id.chkAnger)).performClick();
        ((RadioButton) dialog.findViewById(R.id.radioMe)).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog wrote straight into filter, the object passed to its constructor, so these
        // values change before any button is pressed.
        assertEquals("0,1,6,7,2,3,8,9", filter.contentFilter);
        assertEquals(CommentScope.Me.ordinal(), filter.fromScope);
        assertTrue(filter.isFiltered());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(applied[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resetRestoresTheUnfilteredFeedWithoutApplying() {
        FilterData filter = new FilterData();
        // Only two content values and media scope 1 are set, so chkHappy opens unticked and the
        // reset has something to undo.
        filter.contentFilter = "4,5";
        filter.mediaScope = 1;
        boolean[] applied = {false};
        AlertDialog dialog = open(filter, applied);
        assertFalse(((CheckBox) dialog.findViewById(R.id.chkHappy)).isChecked());

        // Neutral is the reset button: it must neither run the callback nor dismiss the dialog, as
        // the last two assertions check.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(filter.isFiltered());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkHappy)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioMediaAll)).isChecked());
        assertFalse(applied[0]);
        assertTrue(dialog.isShowing());
    }
}
