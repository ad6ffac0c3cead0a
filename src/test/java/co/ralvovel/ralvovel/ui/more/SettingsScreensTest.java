/*
 * Two tests build settings screens straight from their intents instead of going through the phone
 * harness. The quiet-hours screen starts from a stored quiet period, and its time-set callback is
 * fed end times. The account screen is built so that its password dialog opens, and that dialog is
 * fed bad entries. Each test reads the outcome from the shared UserPrefs cache or from the
 * dialog's status view.
 */
package co.ralvovel.ralvovel.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Test
    public void quietHourEndEqualToStartIsRefused() {
        UserPrefs.getInstance().setOwnerUsername("owner");
        UserPrefs.getInstance().cache.setEnableQuietHour(true);
        // Quiet hours are kept as minutes since midnight: the start is 22 * 60 = 1320 and the end
        // is 7 * 60 = 420.
        UserPrefs.getInstance().cache.setQuietHourFrom(22 * 60);
        UserPrefs.getInstance().cache.setQuietHourTo(7 * 60);
        SettingNotificationSoundsActivity a = Robolectric.buildActivity(SettingNotificationSoundsActivity.class,
                SettingNotificationSoundsActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();

        // The To picker is clicked before onTimeSet is called, and the test then reads the results
        // of onTimeSet from the end time.
        a.findViewById(R.id.timePickerTo).performClick();
        // An end of 22:00 gives 1320 minutes, which equals the start, so the stored end stays at
        // 420.
        a.onTimeSet(null, 22, 0);
        assertEquals(7 * 60, UserPrefs.getInstance().cache.getQuietHourTo());

        // 6:30 differs from the 22:00 start, so the stored end becomes 6 * 60 + 30 = 390.
        a.onTimeSet(null, 6, 30);
        assertEquals(6 * 60 + 30, UserPrefs.getInstance().cache.getQuietHourTo());
    }

    @Test
    public void passwordDialogRefusesShortAndMismatchedPasswords() {
        SettingAccountActivity a = Robolectric.buildActivity(SettingAccountActivity.class,
                SettingAccountActivity.createIntentWithPrompt(RuntimeEnvironment.getApplication(), true)).setup().get();
        // Idling the main looper lets the prompted dialog show, so getLatestDialog returns the
        // password dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView status = dialog.findViewById(R.id.setpasswordstatus);
        Button set = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        ((TextView) dialog.findViewById(R.id.password1)).setText("abc12");
        ((TextView) dialog.findViewById(R.id.password2)).setText("abc12");
        // Both fields match here, so the only thing refused is the five-character "abc12". The
        // six-character "abc123" below passes that check and reaches the mismatch check.
        set.performClick();
        assertEquals(a.getString(R.string.invalidpass), status.getText().toString());

        ((TextView) dialog.findViewById(R.id.password1)).setText("abc123");
        ((TextView) dialog.findViewById(R.id.password2)).setText("abc124");
        set.performClick();
        assertEquals(a.getString(R.string.mismatchpass), status.getText().toString());
        // A refused Set leaves the dialog open with its status visible, so the user can correct
        // the entry in place.
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(dialog.isShowing());
    }
}
