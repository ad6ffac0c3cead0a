/*
 * Checks applyEffect on synthetic sine tones: with arguments 0 and 1 the output matches the input,
 * with a fourth argument of 1.1 the clip shrinks to about its length divided by 1.1 whether the
 * third is 2 or -2, and a third argument of 12 doubles the zero crossings.
 */
package app.voicerecord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voice effect applied to a recording before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {

    /**
     * Writes the same sample, amplitude 8000, into every channel of a frame, interleaved; at 0.01
     * cycles per frame one cycle spans 100 frames.
     */
    private static short[] tone(int frames, int channels, double cyclesPerFrame) {
        short[] pcm = new short[frames * channels];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                pcm[i * channels + c] = (short) (8000 * Math.sin(2 * Math.PI * cyclesPerFrame * i));
        return pcm;
    }

    @Test
    public void noEffectKeepsTheRecordingSampleForSample() {
        short[] in = tone(20000, 2, 0.01);
        short[] out = AudioProcessor.applyEffect(in, 2, 0f, 1f);
        assertEquals(in.length, out.length);
        // Checks every 997th sample from 2000 to 36000, away from the clip's edges, allowing a
        // difference of 2.
        for (int i = 2000; i < 36000; i += 997) assertEquals(in[i], out[i], 2);
    }

    @Test
    public void pitchEffectsShortenTheClipByTheTempoWhicheverWayThePitchGoes() {
        short[] in = tone(44100, 1, 0.01);
        // 44100 frames divided by 1.1 gives about 40091 output frames; 100 frames of slack are
        // allowed.
        assertEquals(44100 / 1.1, AudioProcessor.applyEffect(in, 1, 2f, 1.1f).length, 100);
        assertEquals(44100 / 1.1, AudioProcessor.applyEffect(in, 1, -2f, 1.1f).length, 100);
    }

    @Test
    public void raisingThePitchRaisesTheFrequency() {
        short[] in = tone(44100, 1, 0.01);
        short[] out = AudioProcessor.applyEffect(in, 1, 12f, 1f);
        // one octave up doubles the zero crossings over the same stretch of audio
        assertEquals(2.0 * crossings(in, 4000, 24000), crossings(out, 4000, 24000), 20);
    }

    private static int crossings(short[] pcm, int from, int to) {
        int n = 0;
        // Counts sign changes between neighbours, zero counting as non-negative; at 100 frames per
        // cycle, 20000 frames give about 400 crossings.
        for (int i = from + 1; i < to; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) n++;
        return n;
    }
}
