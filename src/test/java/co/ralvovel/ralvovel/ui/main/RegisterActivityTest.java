/*
 * Starts its own backend and points the app at it through a system property. It then registers
 * through RegisterActivity's dialog after the push service has already received a token. Finally
 * it polls until the screen finishes and the backend holds that token for the new account. After
 * the class, the backend is stopped and the property cleared.
 */
package co.ralvovel.ralvovel.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.services.RalvoVelMessagingService;

import app.cache.ContactCache;
import app.core.AppContext;
import app.settings.UserPrefs;
import backend.Backend;

/** Registration from the app's start: the new account is signed in, gets the push token and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        // Set before the app's context is initialised in the test, so the app's calls reach this
        // backend.
        System.setProperty(AppContext.BACKEND_PROPERTY, backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Clearing the property keeps later test classes from aiming at this stopped backend.
        System.clearProperty(AppContext.BACKEND_PROPERTY);
    }

    @Test
    public void registeringSignsInAndClosesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Prefs are loaded and the context initialised by hand because the activity is built
        // directly, not through the app's start.
        UserPrefs.getInstance().load(app);
        AppContext.getInstance().init(app);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Idling lets the activity show its RegisterDialog fragment, which is then found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((RegisterDialog) activity.getSupportFragmentManager().findFragmentByTag("RegisterDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.ownerdisplayname)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.ownerusername)).setText("anna42");
        // the push service's token comes before there is an account
        String token = "token-" + java.util.UUID.randomUUID();
        // The token arrives before any account exists, yet the last assertion needs it stored for
        // anna42.
        Robolectric.buildService(RalvoVelMessagingService.class).create().get().onNewToken(token);
        dialog.findViewById(R.id.BtnRegiseter_Login_Main).performClick();

        // Runs at most 400 rounds, each advancing the main looper by 100 ms and sleeping 10 ms of
        // real time so the backend can answer. It stops once the screen finishes and pushId is
        // non-empty.
        for (int i = 0; i < 400 && (!activity.isFinishing() || backend.userField("anna42", "pushId").isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals("anna42", ContactCache.getInstance().getCurrentUserId());
        assertEquals(token, backend.userField("anna42", "pushId"));
    }
}
