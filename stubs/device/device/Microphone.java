// The phone's microphone, for this build: Robolectric's MediaRecorder writes no file, so when a
// recording stops the phone writes what its microphone heard, silence, as 16-bit mono samples at
// the rate the app asked for, as long as the recording ran on the phone's clock. It is the device,
// not a part of the app; robolectric.properties installs it.
package device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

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
        long samples = (SystemClock.uptimeMillis() - startedAt) * Math.max(8000, getAudioSamplingRate()) / 1000;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) (samples * 2)]);
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
    }
}
