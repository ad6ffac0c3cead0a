package co.ralvovel.ralvovel.ui.more.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {
    @Test
    public void upgradeWithoutPlayBillingReportsFailureAndLeavesTheUserUnpaid() {
        UserPrefs.getInstance().cache.setPaidUser(false);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PremiumDialog dialog = new PremiumDialog();
        dialog.show(host.getSupportFragmentManager(), "PremiumDialog");
        ShadowLooper.idleMainLooper();
        Button upgrade = ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(upgrade.isEnabled());

        upgrade.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("Payment unsupported", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPrefs.getInstance().cache.isPaidUser());
    }
}
