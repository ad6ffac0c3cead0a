// The phone's microphone, for this build: Robolectric's MediaRecorder writes no file, so when a
// recording stops the phone writes what its microphone heard, silence, as 16-bit mono samples at
// the rate the app asked for, as long as the recording ran on the phone's clock, and hands the
// take to the phone's media extractor, which reads it back as one AAC track (Robolectric's codecs
// pass samples through unchanged). It is the device, not a part of the app; robolectric.properties
// installs it.
package device;

import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int rate = Math.max(8000, getAudioSamplingRate());
        byte[] take = new byte[(int) ((SystemClock.uptimeMillis() - startedAt) * rate / 1000 * 2)];
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(take);
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
        ShadowMediaExtractor.reset(); // the extractor keeps only the latest take at a path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(getOutputPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1), take);
    }
}
