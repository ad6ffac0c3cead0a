package device;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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
        phone.act("tap BtnRegiseter_Login_Main");
        for (int i = 0; i < 20 && !phone.top().getClass().getSimpleName().equals("MainActivity"); i++) {
            phone.waitNetwork(0.5);
        }
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
        return phone;
    }

    /** Starts the app with a user signed in: the one an earlier case of the class signed in, else this new one. */
    public static Phone signedIn(String displayName, String username, String password) throws Exception {
        Phone phone = new Phone().start();
        return phone.screen().contains("ownerdisplayname") ? registerNewUser(displayName, username, password) : phone;
    }

    /** A call to the stand-in as another user's phone would make it; returns the body. */
    public static String call(String user, String token, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("fromusername=" + URLEncoder.encode(user, "UTF-8"));
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(startBackend().url() + "/" + path).openConnection();
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", token);
        try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes("UTF-8")); }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** The user lets the app use the camera, the microphone and the storage. */
    public static void allowMedia() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
    }

    /** The address of a photo that the phone's gallery app hands back when the user picks one. */
    public static android.net.Uri pickedPhoto() throws java.io.IOException {
        java.io.File png = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        return android.net.Uri.fromFile(png);
    }

    /** How many rows the list with this id holds, loaded pages included. */
    public static int rows(Phone phone, int listId) {
        return ((androidx.recyclerview.widget.RecyclerView) phone.top().findViewById(listId)).getAdapter().getItemCount();
    }

    /** Acts out the steps on the phone, printing each screen. */
    public static void run(Phone phone, String... steps) throws Exception {
        for (String s : steps) {
            phone.act(s);
            System.out.println("> " + s + "\n" + phone.screen());
        }
    }
}
