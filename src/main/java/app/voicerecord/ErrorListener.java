package app.voicerecord;

/** Receives the result of an AudioRecordSheet: the saved recording, or a failure. */
public interface ErrorListener {
    void onMediaRecorded(String file, int duration, String caption);

    void onError(String message);
}
