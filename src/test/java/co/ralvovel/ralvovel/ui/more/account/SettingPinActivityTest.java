/*
 * Builds SettingPinActivity directly in both of its modes. Created with false, it acts as a gate
 * that checks typed digits against the stored PIN; created with true, it records a new PIN. The
 * helper press clicks keypad views in the given order, and text reads a view's label. Each test
 * seeds the PIN in the shared UserPrefs cache before building the activity.
 */
package co.ralvovel.ralvovel.ui.more.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingPinActivityTest {
    private static void press(Activity a, int... keys) {
        for (int key : keys) a.findViewById(key).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launchGateOpensOnlyForTheStoredPin() {
        UserPrefs.getInstance().cache.setPin("1234");
        SettingPinActivity a = Robolectric.buildActivity(SettingPinActivity.class,
                SettingPinActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();

        // The fourth digit is wrong, so the activity stays open and shows the invalid title. The
        // fourth slot reads "_" again.
        press(a, R.id.num1, R.id.num2, R.id.num3, R.id.num9);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.pinTitleInvalid), text(a, R.id.pinTitle));
        assertEquals("_", text(a, R.id.pin4));

        // The four matching digits finish the activity with RESULT_OK.
        press(a, R.id.num1, R.id.num2, R.id.num3, R.id.num4);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void changeModeStoresTheNewPinAfterDelete() {
        UserPrefs.getInstance().cache.setPin("");
        SettingPinActivity a = Robolectric.buildActivity(SettingPinActivity.class,
                SettingPinActivity.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get();

        // Trace: 5, 6 and 9 are entered, delete removes the 9, and 7 gives "567". Three digits
        // leave setPin disabled; pressing 8 completes "5678" and enables it.
        press(a, R.id.num5, R.id.num6, R.id.num9, R.id.delete, R.id.num7);
        assertFalse(a.findViewById(R.id.setPin).isEnabled());
        press(a, R.id.num8);
        assertTrue(a.findViewById(R.id.setPin).isEnabled());
        a.findViewById(R.id.setPin).performClick();

        assertEquals("5678", UserPrefs.getInstance().cache.getPin());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void thirteenthWrongPinOffersSkipAndDeleteWhichClearsThePin() {
        UserPrefs.getInstance().cache.setPin("1234");
        SettingPinActivity a = Robolectric.buildActivity(SettingPinActivity.class,
                SettingPinActivity.createIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        // Twelve wrong four-digit tries bring up no dialog.
        for (int i = 0; i < 12; i++) press(a, R.id.num0, R.id.num0, R.id.num0, R.id.num0);
        assertNull(ShadowDialog.getLatestDialog());

        // The thirteenth wrong try opens the dialog.
        press(a, R.id.num0, R.id.num0, R.id.num0, R.id.num0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button clears the stored PIN and finishes the activity. Idling the looper
        // runs posted work before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("", UserPrefs.getInstance().cache.getPin());
        assertTrue(a.isFinishing());
    }
}
