/*
 * Changes a recording's pitch and tempo on a new thread. decode turns the first audio track into
 * interleaved 16-bit samples and fills a {sampleRate, channels} array. applyEffect resamples the
 * audio and then time-stretches it. encode writes AAC into an MPEG-4 file at 32000 or 64000 bits
 * per second. Success reports the output path and the elapsed milliseconds to
 * ListenerHub.timerTick; any exception is logged and reports the input path with -1.
 * discardRecording deletes a file.
 */
package app.voicerecord;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import app.backup.ErrorLogger;
import app.cache.ListenerHub;
import app.model.LogTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Voice effects for recordings: changes pitch (in semitones) and tempo of an m4a file and writes a
 * new m4a. Work runs on a background thread; the result reaches the registered
 * ListenerHub.TimerListener as (outputPath, milliseconds taken), or time -1 on failure.
 */
public class AudioProcessor {

    /**
     * The defaults, tempo 1 and pitch 0, give a pitch factor of 1 and a stretch of 1, so the audio
     * keeps its length and only passes through the processing.
     */
    public static class Effect {
        public static class Params {
            public String inputPath;
            public String outputPath;
            public float tempo = 1f;
            public float pitch = 0f;
            /**
             * Selects the lower 32000 bit rate at encode time instead of 64000.
             */
            public boolean longAudio;
        }
    }

    /**
     * Each dequeue waits at most 10000 microseconds, which is 10 ms, before trying again.
     */
    private static final long TIMEOUT_US = 10000;

    public static void process(Effect.Params params) {
        new Thread(() -> {
            long start = SystemClock.elapsedRealtime();
            try {
                // Filled by decode and read by both applyEffect (channels) and encode (rate,
                // channels).
                int[] format = new int[2];
                short[] pcm = decode(params.inputPath, format);
                short[] out = applyEffect(pcm, format[1], params.pitch, params.tempo);
                encode(out, format[0], format[1], params.longAudio ? 32000 : 64000, params.outputPath);
                // The elapsed time covers decoding, the effect and encoding.
                ListenerHub.timerTick(params.outputPath, SystemClock.elapsedRealtime() - start);
            } catch (Exception e) {
                ErrorLogger.log(LogTag.MediaUtil, "Audio effect failed: " + e.getMessage());
                // Failure reports the input path, not the output path, together with time -1.
                ListenerHub.timerTick(params.inputPath, -1);
            }
        }).start();
    }

    /** Deletes a recording once it is no longer needed. */
    public static void discardRecording(String path, Context context) {
        // A null path is ignored.
        if (path == null) return;
        File file = new File(path);
        // A failed delete is only logged; nothing is thrown.
        if (file.exists() && !file.delete())
            ErrorLogger.log(LogTag.MediaUtil, "Could not delete " + path);
    }

    /**
     * Resamples by the pitch factor (which also changes speed), then stretches time by overlap-add
     * so the length ends up divided by tempo.
     */
    static short[] applyEffect(short[] pcm, int channels, float semitones, float tempo) {
        // Converts semitones to a rate factor: +12 gives 2.0 and -12 gives 0.5.
        double pitch = Math.pow(2, semitones / 12.0);
        // Samples are interleaved, so frames = samples / channels. A trailing partial frame is
        // ignored.
        int frames = pcm.length / channels;
        // Raising the pitch shortens the audio. For example, 44100 frames at +12 semitones become
        // 22050.
        int resampled = (int) (frames / pitch);
        short[] shifted = new short[resampled * channels];
        for (int i = 0; i < resampled; i++) {
            double pos = i * pitch;
            // Reads between input frames by linear interpolation. A position of 2.25 takes frame 2
            // and moves 25% toward frame 3.
            int p = (int) pos;
            double f = pos - p;
            for (int c = 0; c < channels; c++) {
                // Math.min clamps reads to the last frame, so the final output frames repeat it
                // instead of reading past the end.
                int a = pcm[Math.min(p, frames - 1) * channels + c];
                int b = pcm[Math.min(p + 1, frames - 1) * channels + c];
                // The interpolated value lies between a and b, so the cast to short cannot go out
                // of range.
                shifted[i * channels + c] = (short) (a + (b - a) * f);
            }
        }
        // speed already changed by pitch; the stretch brings it to tempo
        double stretch = tempo / pitch;
        // Windows of 1024 frames advance by 512, giving 50% overlap.
        int size = 1024, hop = size / 2;
        // Worked example: at +12 semitones and tempo 1, the pitch is 2 and the stretch is 0.5, so
        // 22050 resampled frames stretch back to 44100. The extra size frames let the last window
        // fit.
        int outFrames = (int) (resampled / stretch) + size;
        double[] acc = new double[outFrames * channels];
        double[] weight = new double[outFrames];
        // The output moves one hop per window and the input moves hop × stretch. The loop ends
        // when the input runs out or a window would pass the buffer.
        for (int outPos = 0, n = 0; ; n++, outPos = n * hop) {
            // The input position is computed from n each time rather than added up, so rounding
            // does not build up over many windows.
            int inPos = (int) (n * hop * stretch);
            if (inPos >= resampled || outPos + size > outFrames) break;
            for (int k = 0; k < size && inPos + k < resampled; k++) {
                // Hann window. At a half-window hop, overlapping windows sum to about 1. The
                // weights record the true sum so that edges and gaps can be normalised.
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / size);
                weight[outPos + k] += w;
                for (int c = 0; c < channels; c++)
                    acc[(outPos + k) * channels + c] += w * shifted[(inPos + k) * channels + c];
            }
        }
        // The final length drops the padding: resampled / stretch frames.
        int length = (int) (resampled / stretch);
        short[] out = new short[length * channels];
        for (int i = 0; i < length; i++)
            for (int c = 0; c < channels; c++)
                out[i * channels + c] = (short) (weight[i] > 1e-3 ? acc[i * channels + c] / weight[i] : 0);
        return out;
    }

    /** Decodes the first audio track to 16-bit PCM; format receives {sampleRate, channels}. */
    private static short[] decode(String path, int[] format) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            MediaFormat input = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                // Only the first track whose MIME type starts with "audio/" is selected and
                // decoded.
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    input = f;
                    break;
                }
            }
            if (input == null) throw new IllegalArgumentException("no audio track");
            // The container's rate and channel count are used until the decoder reports its own
            // output format.
            format[0] = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            format[1] = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Each pass feeds at most one input buffer and drains at most one output buffer. The
            // loop ends only when an output buffer carries the end-of-stream flag.
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int n = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative read means the extractor has no more samples. An empty buffer
                        // with the end-of-stream flag tells the decoder to flush.
                        if (n < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The decoder's real output format replaces the container values, so the effect
                // and the encoder use the rate and channels of the PCM actually produced.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = decoder.getOutputFormat();
                    format[0] = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    format[1] = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buf = decoder.getOutputBuffer(out);
                    // Copies exactly info.size bytes starting at info.offset. The buffer must be
                    // released to the codec afterwards or decoding stalls.
                    byte[] chunk = new byte[info.size];
                    buf.position(info.offset);
                    buf.get(chunk);
                    bytes.write(chunk);
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            decoder.stop();
            // The decoder's PCM is read as 16-bit samples in native byte order. An odd leftover
            // byte would be dropped by the short view.
            ShortBuffer sb = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
            short[] pcm = new short[sb.remaining()];
            sb.get(pcm);
            return pcm;
        } finally {
            // The finally block runs on errors too. The decoder is null if the failure happened
            // before it was created.
            if (decoder != null) decoder.release();
            extractor.release();
        }
    }

    /** Encodes 16-bit PCM to AAC in an MPEG-4 container. */
    private static void encode(short[] pcm, int sampleRate, int channels, int bitRate, String path) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // track stays -1 until the encoder reports its format. pos counts samples, not frames.
            int track = -1, pos = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buf = encoder.getInputBuffer(in);
                        buf.clear();
                        // Fills as much of the input buffer as fits, in shorts, without going past
                        // the remaining samples.
                        int count = Math.min(buf.remaining() / 2, pcm.length - pos);
                        // The timestamp is frames divided by rate. 88200 stereo samples at 44100
                        // Hz are 44100 frames, which is 1000000 µs.
                        long timeUs = (long) pos / channels * 1000000L / sampleRate;
                        // The short view starts at position 0 of the cleared buffer, so count
                        // shorts fill its first count × 2 bytes, matching the size that is queued.
                        buf.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, pos, count);
                        pos += count;
                        // The last chunk carries the end-of-stream flag itself. Empty input sends
                        // one empty buffer with that flag.
                        inputDone = pos >= pcm.length;
                        encoder.queueInputBuffer(in, 0, count * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer can start only after a track is added, and the track needs the
                // encoder's output format, which arrives before any data buffers.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are skipped because their data comes with the track
                    // format. Zero-size buffers carry no audio.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                        muxer.writeSampleData(track, encoder.getOutputBuffer(out), info);
                    encoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // The encoder is stopped before the muxer, so the file is finalised after the last
            // sample has been written.
            encoder.stop();
            muxer.stop();
        } finally {
            // Released even on failure. The muxer is null if encoding failed before it was
            // created.
            encoder.release();
            if (muxer != null) muxer.release();
        }
    }
}
