/*
 * Records a voice clip inside a bottom-sheet dialog, lets the user preview it, optionally re-pitch
 * it and add a caption, then hands the file path, duration and caption to the listener. Taps move
 * the sheet through WaitingToRecord, Recording and Stopped via toggleRecording, and resetUi
 * returns it to waiting with a freshly prepared AudioRecorder. Pitch edits always start from the
 * unpitched originalPath; AudioProcessor reports back through onAudioProcessed, which hops to the
 * UI thread. The processing flag blocks send, delete and further edits until that result arrives.
 * A recording that was never sent is deleted in onDestroy.
 */
package app.voicerecord;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.backup.ErrorLogger;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.model.LogTag;
import app.model.VoicePitch;

import co.ralvovel.ralvovel.R;

import java.io.File;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class AudioRecordSheet extends BottomSheetDialogFragment implements RecordListener, ListenerHub.TimerListener {

    /**
     * Stopped is reached only through stopRecording, and only resetUi sets the state back to
     * WaitingToRecord.
     */
    enum RecordState {
        WaitingToRecord, Recording, Stopped
    }
    /**
     * Receives the finished recording through onMediaRecorded or a cancellation through onError;
     * dismiss nulls it, so every call is null-guarded.
     */
    private ErrorListener listener;

    private AudioRecorder recorder;
    /**
     * The file currently previewed and sent: it starts as originalPath, becomes a pitched output
     * after a successful edit, and is null after a cancel.
     */
    private String audioPath;

    private RecordState state = RecordState.WaitingToRecord;

    private boolean beepEnabled;
    private String caption;
    private boolean captionRequired;
    /**
     * True from applyEffect until onProcessingDone; while set, send, delete and other pitch taps
     * return early.
     */
    private boolean processing = false;
    /**
     * Set in onSendClicked just before dismiss so that onDestroy keeps the sent file instead of
     * discarding it.
     */
    private boolean saved = false;

    /**
     * The unpitched recording; every effect reads from here, so pitch changes never stack on top
     * of one another.
     */
    private String originalPath;

    private LinearLayout recordLayout;
    private ImageView recordButton;
    private Chronometer durationChronometer;
    private TextView infoText;

    private VoicePlayerView voicePlayer;
    private FrameLayout audioLayout;
    private ImageButton editButton;
    private RadioGroup editOptionsGroup;
    private RadioButton lowPitchButton,normalPitchButton,highPitchButton;
    private RadioButton selectedPitchButton;
    /**
     * Remembers the button that was selected before an edit so a failed edit can restore it.
     */
    private RadioButton previousPitchButton;

    private LinearLayout captionLayout;
    private ImageView deleteButton;
    private EditText captionInput;

    private ImageView sendButton;

    /**
     * Leaves listener null, so a recording made through this constructor is never reported.
     */
    public AudioRecordSheet(){

    }

    public AudioRecordSheet(ErrorListener listener_){
        listener = listener_;
    }

    private void resetUi(){
        // Releases the old recorder and player first, then prepares a new recorder at audioPath.
        // Views must already be bound because of the calls below.
        releaseRecorder();

        state = RecordState.WaitingToRecord;
        recorder = new AudioRecorder(this);
        recorder.prepare(audioPath);

        deleteButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.INVISIBLE);

        recordLayout.setVisibility(View.VISIBLE);
        captionLayout.setVisibility(View.INVISIBLE);
        audioLayout.setVisibility(View.INVISIBLE);
        editOptionsGroup.setVisibility(View.INVISIBLE);

        recordButton.setImageResource(R.drawable.ic_record_start);
        infoText.setText("Tap to Start");
        durationChronometer.setText("00:00");
    }

    private void selectPitchButton(RadioButton button){
        // Greys all three buttons and then darkens only the chosen one. It re-enables the buttons,
        // so applyEffect disables them again right after calling this.
        lowPitchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightestTextColor));
        normalPitchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightestTextColor));
        highPitchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightestTextColor));

        selectedPitchButton = button;
        selectedPitchButton.setChecked(true);
        selectedPitchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkTextColor));
        setPitchButtonsEnabled(true);
    }

    private void setPitchButtonsEnabled(boolean value){
        lowPitchButton.setEnabled(value);
        normalPitchButton.setEnabled(value);
        highPitchButton.setEnabled(value);
    }

    private void startRecording(){
        // Repeated taps are ignored unless the sheet is waiting, so a recording can start only
        // once per reset.
        if(state != RecordState.WaitingToRecord) return;

        if(beepEnabled){
            // The UI thread sleeps for the tone's 150 ms so the beep finishes and is released
            // before the recorder starts, keeping it out of the recording.
            ToneGenerator tg = new ToneGenerator( AudioManager.STREAM_MUSIC, 70);
            tg.startTone( 44, 150);
            try{ Thread.sleep(150); } catch (Exception ignore){}
            tg.release();
        }

        state = RecordState.Recording;

        //start the chronometer
        durationChronometer.setBase(SystemClock.elapsedRealtime() - 500);
        // Stopping before starting restarts the ticker from the new base; a base 500 ms in the
        // past makes the display reach 00:01 half a second after the tap.
        durationChronometer.stop();
        durationChronometer.start();

        //start the audioRecorder
        recordButton.setImageResource(R.drawable.ic_record_stop);
        recorder.start();
        infoText.setText("Tap to Stop");
    }

    private void stopRecording(){
        // The state is set to Stopped before the recorder is stopped, so a second stop request
        // arriving meanwhile falls through the guard.
        if(state != RecordState.Recording) return;

        state = RecordState.Stopped;
        recorder.stop();
        durationChronometer.stop();

        //show the audioPlayer intruction
        showPreviewState();
        setAudioFile(audioPath); //dont call preview state after this
    }

    /**
     * Every field is null-checked because this also runs from onDismiss, after dismiss() has cleared the
     * fields.
     */
    private void releaseRecorder(){
        if(recorder != null){
            recorder.release();
        }

        if(durationChronometer != null){
            durationChronometer.setBase(SystemClock.elapsedRealtime());
            durationChronometer.stop();
        }

        if(voicePlayer != null) voicePlayer.release();
    }

    /**
     * Falls back to normal when none of the three is checked.
     */
    private VoicePitch getSelectedPitch(){
        if(lowPitchButton.isChecked()){
            return VoicePitch.low_pitch;
        }else if(normalPitchButton.isChecked()){
            return VoicePitch.normal;
        }else if(highPitchButton.isChecked()){
            return VoicePitch.high_pitch;
        }
        return VoicePitch.normal;
     }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int which){
        // dismiss releases the recorder and clears fields; because saved stays false, onDestroy
        // then discards the recording.
        dismiss();
        dismissAllowingStateLoss();
    }

    private void onProcessingDone(long time, String outputPath){
        // voicePlayer is null once the sheet has been dismissed during processing, and the late
        // result is then ignored.
        if(voicePlayer == null) return;
        voicePlayer.setIsLoading(8);
        setPitchButtonsEnabled(true);
        processing = false;

        //if processing failed show information to user
        if(time == -1){
            selectPitchButton(previousPitchButton);
            voicePlayer.setMedia(audioPath, 0);
            UiUtils.showToast(getActivity(), "Failed to edit audio", Toast.LENGTH_SHORT);
            return;
        }

        voicePlayer.release();
        // setAudioFile also points audioPath at the output, so Send uses the pitched file. A
        // normal pitch arrives here with originalPath, which restores the unedited clip.
        voicePlayer.setMedia(outputPath, 0);
        setAudioFile(outputPath);
    }

    private void onOutsideTouched(View v){
         onCloseRequested();
    }

    private void onLowPitchClicked(View v){
        applyEffect((RadioButton) v, -2f);
    }

    private void onNormalPitchClicked(View v){
        // The 1f is never used, because applyEffect handles a normal pitch without calling the
        // processor.
        applyEffect((RadioButton) v, 1f);
    }

    private void onHighPitchClicked(View v){
        applyEffect((RadioButton) v, 2f);
    }

    private void onEditClicked(View v){
        editButton.setVisibility(View.INVISIBLE);
        editOptionsGroup.setVisibility(View.VISIBLE);
    }

    private void onDeleteClicked(View v){
        // Delete is invisible while waiting and GONE in preview mode, so the tap only acts after a
        // fresh recording.
        if(deleteButton.getVisibility() == View.VISIBLE){
            if(processing) return;

            UiUtils.hideDialogKeyboard(getActivity(), getDialog());
            deleteTempFiles();
            // The next recording is written back to the original path; resetUi prepares the
            // recorder there.
            audioPath = originalPath;
            resetUi();

            //reset the chronometer
            durationChronometer.setBase(SystemClock.elapsedRealtime());
            durationChronometer.stop();
        }
    }

    private void onSendClicked(View v){
        if(processing) return;
        // The visibility check and non-empty path guard against sending before anything has been
        // recorded or after a cancel.
        if(sendButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(audioPath)){
            caption = captionInput.getText().toString();

            //if caption is required and empty then return;
            if(captionRequired && caption.isEmpty()) {
                UiUtils.showInfoDialog(getActivity(),
                        "Caption Required",
                        "Caption is required for this question. Tell us more about this audio.");
                return;
            }
            //if audio does not exist return
            if(!new File(audioPath).exists()){
                UiUtils.showInfoDialog(getActivity(),"Audio Corrupted", "Audio no longer exist or corrupted. Try recording this audio again.");
                return;
            }
            //get duration and send audio-file
            if(listener != null) listener.onMediaRecorded(audioPath, voicePlayer.getMediaDuration(), caption);
            saved = true;
            //shutdown the window
            dismiss();
        }
    }

    private void onRecordButtonClicked(View v){
        toggleRecording();
    }

    private void onInfoClicked(View v){
        toggleRecording();
    }

    private boolean hasPermissions(){
        // If any of the three permissions is missing, onCreateView skips setClickListeners and
        // every button stays inert.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    private void showPreviewState(){
        deleteButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);

        recordLayout.setVisibility(View.INVISIBLE);
        captionLayout.setVisibility(View.VISIBLE);
        audioLayout.setVisibility(View.VISIBLE);
        editOptionsGroup.setVisibility(View.INVISIBLE);

        // Loads the current recording and shows the normal pitch as selected, matching an unedited
        // clip.
        voicePlayer.setMedia(audioPath,0);
        selectPitchButton(normalPitchButton);
    }


    private void toggleRecording(){
        if(state == RecordState.WaitingToRecord){
            startRecording();
        }else if(state == RecordState.Recording){
            stopRecording();
        }
    }

    void setClickListeners(){
        lowPitchButton.setOnClickListener(this::onLowPitchClicked);
        normalPitchButton.setOnClickListener(this::onNormalPitchClicked);
        highPitchButton.setOnClickListener(this::onHighPitchClicked);
        editButton.setOnClickListener(this::onEditClicked);

        deleteButton.setOnClickListener(this::onDeleteClicked);
        sendButton.setOnClickListener(this::onSendClicked);

        recordButton.setOnClickListener(this::onRecordButtonClicked);
        infoText.setOnClickListener(this::onInfoClicked);
    }

    @Override
    public void dismiss() {
        releaseRecorder();
        recorder = null;
        durationChronometer = null;
        listener = null;
        voicePlayer = null;
        super.dismiss();
    }

    void bindViews(View view){
        recordLayout = view.findViewById(R.id.recordLayout);
        recordButton = view.findViewById(R.id.btn_record);
        durationChronometer = view.findViewById(R.id.chr_record_duration);
        infoText = view.findViewById(R.id.txt_record_info);

        voicePlayer = view.findViewById(R.id.audioView);
        audioLayout = view.findViewById(R.id.audioLayoutView);
        editButton = view.findViewById(R.id.audio_edit);
        editOptionsGroup = view.findViewById(R.id.audio_edit_group);
        lowPitchButton = view.findViewById(R.id.lowPitch);
        normalPitchButton = view.findViewById(R.id.normalPitch);
        highPitchButton = view.findViewById(R.id.highPitch);

        // Unchecked radio circles use the lightest text colour and the checked one uses the accent
        // colour.
        ColorStateList list = new ColorStateList(
                new int[][]{
                    new int[]{ -android.R.attr.state_checked },
                    new int[]{ android.R.attr.state_checked },
                },
                new int[] {
                        ContextCompat.getColor(getActivity(), R.color.lightestTextColor),
                        ContextCompat.getColor(getActivity(), R.color.colorAccent),
                }
        );

        lowPitchButton.setButtonTintList(list);
        normalPitchButton.setButtonTintList(list);
        highPitchButton.setButtonTintList(list);
        selectPitchButton(normalPitchButton);

        captionLayout = view.findViewById(R.id.captionLayout);
        deleteButton = view.findViewById(R.id.audio_delete);
        captionInput = view.findViewById(R.id.audio_inputText);
        // Pre-fills any caption passed in the arguments; the hint tells the user whether a caption
        // is required.
        captionInput.setText(caption);
        captionInput.setHint(captionRequired ? R.string.enterrequiredcaptionhint : R.string.enteroptionalcaptionhint);
        sendButton = view.findViewById(R.id.btnSend);

    }

    @Override
    public void onRecordCancelled(String audioPath) {
        this.audioPath = null;
        if(listener != null) listener.onError(audioPath);
        dismiss();
    }

    public void deleteTempFiles(){
        // Covers the original plus the low- and high-pitch outputs; the normal-pitch name is the
        // original path itself, because both come from VoicePitch.normal.
        String[] files = new String[]{originalPath, MediaCache2.getNamedFilePath(VoicePitch.low_pitch, "m4a"), MediaCache2.getNamedFilePath(VoicePitch.high_pitch, "m4a")};
        for(String file : files){
            AudioProcessor.discardRecording(file, requireActivity());
        }
    }

    @Override
    public void setAudioFile(String path){
        // Keeps audioPath and the player's audio in step; callers rely on this to decide which
        // file is sent.
        audioPath = path;
        voicePlayer.setAudio(audioPath);
    }

    public void onCloseRequested(){

        if(state == RecordState.WaitingToRecord){
            dismiss();
            dismissAllowingStateLoss();
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.setTitle("Discard recording?");
        dialog.setMessage("Recording is not sent, discard this recording?");

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                (DialogInterface.OnClickListener) null
        );

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "Yes",
                this::onDiscardConfirmed
        );

        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_audio_record, container, false);
        audioPath = originalPath = MediaCache2.getNamedFilePath(VoicePitch.normal, "m4a");
        caption = getArguments().getString("caption", "");
        beepEnabled = getArguments().getBoolean("beepEnabled", false);
        captionRequired = getArguments().getBoolean("captionRequired", false);

        bindViews(view);

        if(hasPermissions()){
            setClickListeners();
        }

        resetUi();
        view.setKeepScreenOn(true);
        ListenerHub.setTimerListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        ListenerHub.setTimerListener(null);
        if(!saved) AudioProcessor.discardRecording(audioPath, getActivity());
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        releaseRecorder();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(getArguments().getBoolean("isPreview", false)){
            showPreviewState();
            //if it is preview dont allow them to delete audio
            deleteButton.setVisibility(View.GONE);
            setAudioFile(audioPath); //dont call preview state after this
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getActivity() != null)getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View decorView = getDialog().getWindow().getDecorView();
        View touchOutside = decorView.findViewById(R.id.touch_outside);
        if (touchOutside != null) touchOutside.setOnClickListener(this::onOutsideTouched);
    }

    @Override
    public void onStopRequested() {
        stopRecording();
    }

    @Override
    public void onAudioProcessed(String outputPath, long time) {
        if(getActivity() != null) getActivity().runOnUiThread(() -> onProcessingDone(time, outputPath));
    }

    /*
     * Methods for processing voice recordings
     * */
    public void applyEffect(RadioButton b, float pitchChange){
        // Example: with Normal selected, tapping High stores Normal as previous, selects High,
        // disables the buttons and shows loading. It then processes originalPath into the
        // high-pitch path with tempo 1.1 and pitch 2. Tapping the already selected button does
        // nothing.
        if(processing) return;

        //do not apply effect if we are reapplying what has already been applied
        if(selectedPitchButton == b) return;
        previousPitchButton = selectedPitchButton;
        selectPitchButton(b);
        setPitchButtonsEnabled(false);

        processing = true;
        voicePlayer.setIsLoading(0);

        VoicePitch pitchOption = getSelectedPitch();
        if(pitchOption == VoicePitch.normal){
            onAudioProcessed(originalPath, 0);
        }else{
            try{
                AudioProcessor.Effect.Params params = new AudioProcessor.Effect.Params();
                params.inputPath = originalPath;
                params.outputPath = MediaCache2.getNamedFilePath(pitchOption, "m4a");
                params.tempo = 1.1f;
                params.pitch = pitchChange;
                // Marks the clip as long when the player's duration is above 25.
                params.longAudio = voicePlayer.getMediaDuration() > 25;

                AudioProcessor.process(params);
            }catch (Exception e){
                // A thrown error is reported as time -1, which makes onProcessingDone restore the
                // previous pitch and the last good file.
                onAudioProcessed(audioPath, -1);
                ErrorLogger.log(LogTag.Other, "Filter Failed: " + e.getMessage());
            }
        }
    }

}
