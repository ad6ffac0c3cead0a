package device;

import static org.junit.Assert.assertEquals;

import app.core.AppContext;
import backend.Backend;

/**
 * For tests that run a job from the app's start: the backend stand-in in-process, with the
 * app's one setting pointing at it, and a new user registered on the phone as a person would.
 * Call {@link #startBackend()} from a {@code @BeforeClass}: the application reads the setting
 * when Robolectric creates it.
 */
public final class TestApp {
    private static Backend backend;

    private TestApp() {
    }

    public static Backend startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty(AppContext.BACKEND_PROPERTY, backend.url());
        }
        return backend;
    }

    /** Starts the app, registers the user on the registration screen and lands on MainActivity. */
    public static Phone registerNewUser(String displayName, String username, String password) throws Exception {
        Phone phone = new Phone().start();
        phone.act("type ownerdisplayname " + displayName);
        phone.act("type ownerusername " + username);
        phone.act("type password " + password);
        phone.act("tap BtnRegiseter_Login_Main");
        for (int i = 0; i < 20 && !phone.top().getClass().getSimpleName().equals("MainActivity"); i++) {
            phone.waitNetwork(0.5);
        }
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
        return phone;
    }
}
