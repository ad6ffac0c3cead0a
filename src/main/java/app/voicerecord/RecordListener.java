package app.voicerecord;

/** Callbacks from an AudioRecorder to the screen that drives it. */
public interface RecordListener {
    /** The recording was written to path. */
    void setAudioFile(String path);

    /** Recording failed; the file at path is not usable. */
    void onRecordCancelled(String path);

    /** The maximum length was reached; the screen should stop the recording. */
    void onStopRequested();
}
