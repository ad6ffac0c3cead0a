/*
 * Two tests of NearbyEditActivity, each built by a Robolectric controller from the activity's own
 * createIntent. The first picks the food icon from the popup that the marker image opens and
 * checks the image's drawable resource. It then edits the name and description in the Display
 * dialog and checks that the card shows the name cut to 15 characters. The second changes the
 * latitude in the user settings cache after setup and recreates the activity as a rotation would,
 * and the new value must stay. The activity is then destroyed without saving, and the value from
 * before it opened must be back.
 */
package co.ralvovel.ralvovel.ui.socialize.nearby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.settings.UserPrefs;
import app.settings.UserSettings;
import co.ralvovel.ralvovel.R;

// Setting up the own marker: its icon is picked from a popup, its name is capped at 15 characters.
@RunWith(RobolectricTestRunner.class)
public class NearbyEditActivityTest {

    @Test
    public void thePickedIconAndTheEditedTextShowOnTheMarkerCard() {
        ActivityController<NearbyEditActivity> controller = Robolectric.buildActivity(NearbyEditActivity.class,
                NearbyEditActivity.createIntent(RuntimeEnvironment.getApplication(), Boolean.TRUE, false));
        // The theme is set before setup so the AppCompat views can inflate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        NearbyEditActivity activity = controller.setup().get();
        // Lets posted main-thread work finish before the views are read.
        ShadowLooper.idleMainLooper();

        ImageView icon = activity.findViewById(R.id.nearbyImage);
        icon.performClick();
        // The latest popup window is the one that the icon click opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.iconFood).performClick();
        // The image's drawable is checked by the resource it was created from, the pressed food
        // icon.
        assertEquals(R.drawable.ic_categoryfoodpressed, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.nearbyName).performClick();
        ShadowLooper.idleMainLooper();
        // The edit dialog fragment is found by its tag, Display, after the looper has run the show
        // transaction.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Display")).getDialog();
        ((EditText) dialog.findViewById(R.id.nearbyname)).setText("Coffee lovers of the old town");
        ((EditText) dialog.findViewById(R.id.nearbydescriptionEdit)).setText("Come say hi");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The 29-character name is cut to its first 15 characters, which gives Coffee lovers o.
        assertEquals("Coffee lovers o", ((TextView) activity.findViewById(R.id.nearbyName)).getText().toString());
        assertEquals("Come say hi", ((TextView) activity.findViewById(R.id.nearbyDescription)).getText().toString());
    }

    @Test
    public void aNewPinLocationOutlivesARotationButNotLeavingUnsaved() {
        UserSettings settings = UserPrefs.getInstance().cache;
        // 10 is the stored latitude before the activity opens.
        settings.setLatitude(10f);
        ActivityController<NearbyEditActivity> controller = Robolectric.buildActivity(NearbyEditActivity.class,
                NearbyEditActivity.createIntent(RuntimeEnvironment.getApplication(), Boolean.TRUE, false));
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        controller.setup();
        settings.setLatitude(11f); // the reset's new location fix
        controller.recreate(); // a rotation
        // After recreate, the later value of 11 must still be set.
        assertEquals(11f, settings.getLatitude(), 0f);
        controller.pause().stop().destroy(); // left without saving
        // Leaving without saving must put back 10, the latitude from before the activity opened.
        assertEquals(10f, settings.getLatitude(), 0f);
    }
}
