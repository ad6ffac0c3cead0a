/*
 * Wraps MediaRecorder for microphone recording to an m4a path, and reports through a
 * RecordListener. The calls go in the order prepare(path), start(), stop(), then release() to free
 * the recorder. If prepare fails, the recorder is released and left null, and the later start()
 * fails, is caught and reports a cancel. Reaching MAX_DURATION asks the listener to stop rather
 * than stopping here.
 */
package app.voicerecord;

import android.media.MediaRecorder;

import app.backup.ErrorLogger;
import app.cache.MediaCache2;
import app.model.LogTag;

/** Records the microphone to an AAC (m4a) file through MediaRecorder. */
public class AudioRecorder {
    /** Longest recording in milliseconds; the listener is asked to stop when it is reached. */
    public static final int MAX_DURATION = 60000;

    private final RecordListener listener;
    private MediaRecorder recorder;
    private String path;
    /**
     * True only between a successful start and the next stop or release. It guards stop against
     * being called twice or before start.
     */
    private boolean recording = false;

    public AudioRecorder(RecordListener listener) {
        this.listener = listener;
    }

    public void prepare(String path) {
        this.path = path;
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder, then encoder
            // settings and output file, all before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The bit rate comes from the static MediaCache2.bitRate value at prepare time.
            recorder.setAudioEncodingBitRate(MediaCache2.bitRate);
            recorder.setAudioSamplingRate(44100);
            recorder.setMaxDuration(MAX_DURATION);
            recorder.setOutputFile(path);
            recorder.setOnInfoListener((mr, what, extra) -> {
                // Only the max-duration event is handled. The listener decides when stop() is
                // called.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) listener.onStopRequested();
            });
            recorder.prepare();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Recorder prepare failed: " + e.getMessage());
            // Releasing leaves recorder null, so start() will then fail and report a cancel.
            release();
        }
    }

    public void start() {
        try {
            // If recorder is null after a failed prepare, the NullPointerException is caught here
            // as well.
            recorder.start();
            recording = true;
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Recorder start failed: " + e.getMessage());
            release();
            // Called after release, so the listener gets the path of a recording that is not
            // usable.
            listener.onRecordCancelled(path);
        }
    }

    /** Finishes the file and hands it to the listener; a failed stop cancels the recording. */
    public void stop() {
        if (!recording) return;
        // Cleared before stopping, so a failed stop is not tried again.
        recording = false;
        try {
            recorder.stop();
            // The file is handed over only after stop succeeds. stop() does not release the
            // recorder.
            listener.setAudioFile(path);
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Recorder stop failed: " + e.getMessage());
            listener.onRecordCancelled(path);
        }
    }

    public void release() {
        // Safe to call more than once; recorder becomes null after the first call.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recording = false;
    }
}
