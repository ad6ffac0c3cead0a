/*
 * Tests the voice record sheet inside a Robolectric activity. The shared helper grants audio and
 * storage permissions, shows the sheet with an empty caption, as its Javadoc says the chat does,
 * and taps record twice for one take. One test writes the clip file itself at the path the cache
 * names for normal pitch, types a caption and sends, then checks the listener got exactly one call
 * carrying that path and caption. The other starts a high-pitch effect, dismisses the sheet while
 * it runs, and waits on a latch for the processed result before checking that the sheet is closed.
 */
package app.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.model.VoicePitch;
import co.ralvovel.ralvovel.R;

/** Recording a voice message in the record sheet and sending it with a caption. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordSheetTest {

    /** Shows the sheet with no caption, as the chat does, and records one take. */
    private static AudioRecordSheet showAndRecord(ErrorListener listener) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioRecordSheet sheet = new AudioRecordSheet(listener);
        Bundle args = new Bundle();
        args.putString("caption", "");
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "VoiceSenderDialog");
        // Running the main looper lets the show transaction complete, so getView returns the
        // sheet's view.
        ShadowLooper.idleMainLooper();

        View view = sheet.getView();
        // Two clicks on the same button make one take, as the helper's Javadoc says.
        view.findViewById(R.id.btn_record).performClick();
        view.findViewById(R.id.btn_record).performClick();
        return sheet;
    }

    @Test
    public void recordStopAndSendHandsTheClipAndCaptionToTheChat() throws Exception {
        List<String> sent = new ArrayList<>();
        AudioRecordSheet sheet = showAndRecord(new ErrorListener() {
            @Override public void onMediaRecorded(String file, int duration, String caption) { sent.add(file + "|" + caption); }
            @Override public void onError(String message) { sent.add("error " + message); }
        });
        View view = sheet.getView();
        String path = MediaCache2.getNamedFilePath(VoicePitch.normal, "m4a");
        // Sixty-four zero bytes are enough here because only the path and the file's existence are
        // checked.
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(new byte[64]); } // the device's recorder writes the clip here
        ((EditText) view.findViewById(R.id.audio_inputText)).setText("listen");
        view.findViewById(R.id.btnSend).performClick();
        // Runs pending main-thread work before the listener's record is read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, sent.size());
        // The listener joins file and caption with a bar, so this shows the clip path and the
        // typed caption were passed unchanged.
        assertEquals(path + "|listen", sent.get(0));
        assertTrue(new File(path).exists()); // a sent clip is left for the chat to read
    }

    @Test
    public void discardingTheTakeWhileAPitchEffectRunsClosesTheSheet() throws Exception {
        AudioRecordSheet sheet = showAndRecord(null);
        View view = sheet.getView();
        CountDownLatch reported = new CountDownLatch(1);
        // The hub listener hands the result to the sheet's own callback and only then releases the
        // latch, so the await below returns after the sheet has handled it.
        ListenerHub.setTimerListener((path, time) -> { sheet.onAudioProcessed(path, time); reported.countDown(); }); // to know when the effect is done
        view.findViewById(R.id.audio_edit).performClick();
        view.findViewById(R.id.highPitch).performClick();
        sheet.dismiss(); // "Yes" on "Discard recording?" while the effect still runs
        // Waits up to ten seconds for the effect to report; the test fails if it never does.
        assertTrue(reported.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();

        // Either state counts as closed: the fragment may still be removing or already detached.
        assertTrue(sheet.isRemoving() || !sheet.isAdded());
    }
}
