package co.ralvovel.ralvovel.ui.manage_space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import device.Phone;
import device.TestApp;

/** The system's "Manage space" for the app clears cached photos and voice clips and says so. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceJobTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void manageSpaceClearsCachedMedia() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        File cached = new File(phone.top().getFilesDir(), "old-photo.png"), kept = new File(phone.top().getFilesDir(), "notes.txt");
        java.nio.file.Files.write(cached.toPath(), new byte[2048]);
        java.nio.file.Files.write(kept.toPath(), new byte[16]);
        // as the system's "Manage space" button does (the phone's own action trips when the screen closes itself)
        phone.launch(new Intent().setClassName(phone.top(), phone.top().getApplicationInfo().manageSpaceActivityName));
        for (int i = 0; i < 30 && !phone.top().isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("Successfully reduced space", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertTrue(kept.exists()); // only cached photos and voice clips go
    }
}
