/*
 * Shows ReportUserDialog three times, each over a fresh host activity, and checks what its
 * callback receives. Under Others it gets the typed reason trimmed, or the word Others when the
 * text is blank; under the spam choice it gets Spam. The Report button stays disabled until a
 * reason is picked.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import co.ralvovel.ralvovel.R;

// Reporting a user: a reason must be picked first; "Others" sends the typed text, or "Others".
@RunWith(RobolectricTestRunner.class)
public class ReportUserDialogTest {
    /**
     * A one-slot array lets the callback lambda, which can only capture effectively final locals,
     * store the last reason.
     */
    private final String[] reported = new String[1];

    private AlertDialog show() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup creates the activity, as the support AlertDialog
        // requires.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        ReportUserDialog dialog = new ReportUserDialog();
        dialog.setReportCallback(reason -> reported[0] = reason);
        dialog.show(activity.getSupportFragmentManager(), "report");
        // Runs the queued fragment transaction so the dialog exists before getDialog is read.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void othersSendsTheTypedTextOrOthersWhenLeftBlank() {
        AlertDialog dialog = show();
        Button report = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(report.isEnabled());
        dialog.findViewById(R.id.others).performClick();
        assertTrue(report.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedback).getVisibility());
        ((EditText) dialog.findViewById(R.id.feedback)).setText("  keeps insulting  ");
        report.performClick();
        // Surrounding spaces are trimmed from the typed reason.
        assertEquals("keeps insulting", reported[0]);

        dialog = show();
        dialog.findViewById(R.id.others).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Others", reported[0]);

        dialog = show();
        dialog.findViewById(R.id.radSpam).performClick();
        // The text field is shown only for Others; under Spam it stays INVISIBLE.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.feedback).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Spam", reported[0]);
    }
}
