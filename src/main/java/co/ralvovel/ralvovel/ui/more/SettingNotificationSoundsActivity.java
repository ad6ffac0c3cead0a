/*
 * Builds a settings screen for notification sounds, quiet hours, snooze and voice-message output,
 * writing each choice to settings as soon as the user changes it. onCreate stops early when no
 * owner username is stored; otherwise it runs the setup methods, which fill each control from
 * settings before attaching its listener. Quiet-hour times are minutes since midnight. Both time
 * buttons share one TimePickerDialog callback, and pickerMode, set just before a dialog opens,
 * tells onTimeSet which bound to update. One item-selected listener serves all three spinners and
 * tells them apart by view id.
 */
package co.ralvovel.ralvovel.ui.more;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.SoundPlayer;
import app.cache.UiUtils;

import app.model.NotificationSound;

import app.settings.UserPrefs;

import java.util.Locale;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class SettingNotificationSoundsActivity extends BaseSettingsActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Which quiet-hour bound the open time dialog edits: 1 for start, 2 for end. It is set in
     * onQuietTimeClicked and read in onTimeSet, which does nothing for any other value.
     */
    private int pickerMode;

    private CompoundButton.OnCheckedChangeListener quietHourListener() {
        return (buttonView, isChecked) -> onQuietHourToggled(buttonView, isChecked);
    }

    private CompoundButton.OnCheckedChangeListener snoozeListener() {
        return (buttonView, isChecked) -> onSnoozeToggled(buttonView, isChecked);
    }

    /**
     * Turns an hour and a minute count into display text, carrying whole hours out of the minutes
     * so callers may pass total minutes with hr as 0. For example, formatTime(0, 1350) gives hours
     * 22 and minute 30, shown as 22:30 in 24-hour mode or 10:30 pm otherwise.
     */
    private String formatTime(int hr, int min) {

        int hours = hr + min / 60;

        if (DateFormat.is24HourFormat(this)) {
            return String.format(Locale.getDefault(), "%02d:%02d", hours, min % 60);
        } else {
            // In 12-hour mode, hours after noon drop by 12, noon itself stays 12 pm, and midnight
            // (hours 0) shows as 12 am.
            if (hours > 12)
                return String.format(Locale.getDefault(), "%02d:%02d pm", hours - 12, min % 60);
            else if (hours == 12)
                return String.format(Locale.getDefault(), "%02d:%02d pm", hours, min % 60);
            else
                return String.format(Locale.getDefault(), "%02d:%02d am", hours == 0 ? 12 : hours, min % 60);

        }

    }

    private void onMessagingSoundChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setEnableSound(buttonView.isChecked());
    }

    private void openQuestions(View view) {
        Intent intent = SettingQuestionsActivity.newIntent(this);
        startActivity(intent);
    }

    private void openFrequency(View view) {
        Intent intent = SettingPulseActivity.newIntent(this);
        startActivity(intent);
    }

    private void onQuietHourToggled(CompoundButton buttonView, boolean isChecked) {
        settings.setEnableQuietHour(buttonView.isChecked());

        // INVISIBLE keeps the buttons' space in the layout while quiet hours are off, so the rows
        // around them do not shift.
        if (!isChecked) {
            findViewById(R.id.timePickerFrom).setVisibility(View.INVISIBLE);
            findViewById(R.id.timePickerTo).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.timePickerFrom).setVisibility(View.VISIBLE);
            findViewById(R.id.timePickerTo).setVisibility(View.VISIBLE);
        }
    }

    private void onSnoozeToggled(CompoundButton buttonView, boolean isChecked) {
        // Turning snooze on sets an end time two days ahead: 2 * 24 * 3600 * 1000 = 172,800,000
        // ms, which fits in int before being added to the long clock value. Turning it off stores
        // 0, the value setupSnooze treats as no snooze.
        long tm = 0;
        if (isChecked)
            tm = ChatText.nowMillis() + 2 * 24 * 3600 * 1000;

        settings.setSnoozeEndTime(tm);

        //turn on/off color

        TextView txt = findViewById(R.id.switch_snooze_label);
        TextView orgTxt = findViewById(R.id.quietHourLabel);

        // The label turns red while snoozed and otherwise takes the default text color of the
        // quiet-hour label.
        if (isChecked)
            txt.setTextColor(Color.RED);
        else
            txt.setTextColor(orgTxt.getTextColors().getDefaultColor());
    }

    private void onQuietTimeClicked(View view) {


        // The tag is the Boolean set in setupQuietHours: true on the start button, false on the
        // end button. The stored minutes are split into hour and minute for the dialog, so 1350
        // opens at 22:30.
        if ((boolean) view.getTag()) {

            int tm = settings.getQuietHourFrom();
            TimePickerDialog tp = new TimePickerDialog(this, R.style.DialogStyle, this, tm / 60, tm % 60, DateFormat.is24HourFormat(this));

            tp.setTitle("Quiet Hour Start");
            // pickerMode must be set before the dialog can call back, since onTimeSet receives no
            // hint of which button opened it.
            pickerMode = 1;

            tp.show();
        } else {

            int tm = settings.getQuietHourTo();
            TimePickerDialog tp = new TimePickerDialog(this, R.style.DialogStyle, this, tm / 60, tm % 60, DateFormat.is24HourFormat(this));

            tp.setTitle("Quiet Hour End");
            pickerMode = 2;

            tp.show();

        }
    }

    /**
     * Getting the intent for this activity when invoked from outside
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SettingNotificationSoundsActivity.class);
    }

    private AdapterView.OnItemSelectedListener createItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Every spinner on the screen uses a listener from here, so the view id picks the
                // setting. Each branch compares with the stored value first, so a callback that
                // reports the already stored position, such as one after setSelection, writes
                // nothing, plays no sound and does not rebuild the spinners.
                Spinner spn = (Spinner) parent;

                if (spn.getId() == R.id.spinnerNotificationSoundCategory) {
                    if (settings.getNotificationSoundCategory() != spn.getSelectedItemPosition()) {
                        settings.setNotificationSoundCategory(spn.getSelectedItemPosition());
                        // Rebuilding applies the new category, which also hides the sound spinner
                        // when None (position 2) is chosen.
                        setupNotificationSpinners();
                    }
                } else if (spn.getId() == R.id.spinnerNotificationSound) {
                    if (settings.getNotificationSoundFileId() != spn.getSelectedItemPosition()) {
                        settings.setNotificationSoundFileId(spn.getSelectedItemPosition());
                        //play sound
                        switch (spn.getSelectedItemPosition()) {
                            case 0:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.aurora, true);
                                break;
                            case 1:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.sms, true);
                                break;
                            case 2:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.click, true);
                                break;
                            case 3:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.chime, true);
                                break;
                            case 4:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.bubble, true);
                                break;
                            default:
                                SoundPlayer.getInstance().playSound(SettingNotificationSoundsActivity.this, NotificationSound.aurora, true);
                                break;
                        }

                    }
                } else if (spn.getId() == R.id.spinnerAudioSoundSource) {
                    // Maps spinner position to the stored output code: position 0 (Speaker)
                    // becomes 1 and position 1 (Earphone) becomes 2. The new code is also passed
                    // to VoicePlayerView.setSpeakerOutSource.
                    int newval = spn.getSelectedItemPosition() == 1 ? 2 : 1;
                    if (settings.getAudioMsgOutSource() != newval) {
                        settings.setAudioMsgOutSource(newval);
                        VoicePlayerView.setSpeakerOutSource(newval);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        };
    }

    private void setupAudioSource() {
        SwitchCompat msgSound = findViewById(R.id.switch_messagingsound);
        msgSound.setChecked(settings.isEnableSound());
        // setChecked runs before the listener is attached, so filling the switch from settings
        // writes nothing back.
        msgSound.setOnCheckedChangeListener((b, isChecked) -> onMessagingSoundChanged(b, isChecked));

        Spinner source = findViewById(R.id.spinnerAudioSoundSource);
        String[] soundSources = {"Speaker", "Earphone"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, soundSources);
        source.setAdapter(adapter);

        // This is the inverse of the mapping in the item listener: stored 1 selects Speaker (index
        // 0), and any other value selects Earphone (index 1).
        int srcIndex = settings.getAudioMsgOutSource() == 1 ? 0 : 1;
        source.setSelection(srcIndex);
        source.setOnItemSelectedListener(createItemSelectedListener());
    }

    /**
     * Called at start and again whenever the category changes. It recreates both adapters and
     * listeners and uses the stored category and sound values directly as positions in these
     * arrays.
     */
    private void setupNotificationSpinners() {
        Spinner notifyCategory = findViewById(R.id.spinnerNotificationSoundCategory);
        String[] cats = new String[]{"All", "Favorites\u2605", "None"};
        ArrayAdapter<String> adapterCats = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, cats);
        notifyCategory.setAdapter(adapterCats);
        notifyCategory.setSelection(settings.getNotificationSoundCategory());

        notifyCategory.setOnItemSelectedListener(createItemSelectedListener());

        // setup sounds
        Spinner notifySound = findViewById(R.id.spinnerNotificationSound);
        String[] notifySounds = new String[]{"Aurora", "SMS", "Click", "Chime", "Bubble"};

        ArrayAdapter<String> adapterNotifySounds = new ArrayAdapter<String>(
                this, R.layout.item_support_spinner_dropdown, notifySounds);
        notifySound.setAdapter(adapterNotifySounds);
        notifySound.setSelection(settings.getNotificationSoundFileId());

        notifySound.setOnItemSelectedListener(createItemSelectedListener());

        //hide if None is selected
        notifySound.setVisibility(notifyCategory.getSelectedItemPosition() == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    private void setupNavButtons() {
        findViewById(R.id.btnQuestions).setOnClickListener((view) -> openQuestions(view));
        findViewById(R.id.btnFrequency).setOnClickListener((view) -> openFrequency(view));
    }

    /**
     * Quiet-hour bounds come from settings as minutes since midnight and are passed to formatTime
     * as the minute argument with hour 0.
     */
    private void setupQuietHours() {
        int start = settings.getQuietHourFrom();
        int end = settings.getQuietHourTo();
        SwitchCompat quietHour = findViewById(R.id.switch_quiethour);
        quietHour.setChecked(settings.isEnableQuietHour());
        quietHour.setOnCheckedChangeListener(quietHourListener());

        Button t1 = findViewById(R.id.timePickerFrom);
        t1.setOnClickListener(timeClickListener());
        // The tag tells onQuietTimeClicked which bound this button edits.
        t1.setTag(true);
        t1.setVisibility(settings.isEnableQuietHour() ? View.VISIBLE : View.INVISIBLE);
        t1.setText(formatTime(0, start));

        Button t2 = findViewById(R.id.timePickerTo);
        t2.setOnClickListener(timeClickListener());
        t2.setTag(false);
        t2.setVisibility(settings.isEnableQuietHour() ? View.VISIBLE : View.INVISIBLE);
        t2.setText(formatTime(0, end));
    }

    private void setupSnooze() {

        // An end time already in the past is reset to 0 before the switch is filled, so an expired
        // snooze shows as off. A value of 0 means no snooze and is left alone.
        if (settings.getSnoozeEndTime() != 0 && settings.getSnoozeEndTime() < ChatText.nowMillis()) {
            // snooze has expired
            settings.setSnoozeEndTime(0);

        }

        SwitchCompat snooze = findViewById(R.id.switch_snooze);
        snooze.setChecked(settings.getSnoozeEndTime() != 0);
        // Attaching the listener after setChecked keeps the initial fill from calling
        // onSnoozeToggled, which would restart the two-day window.
        snooze.setOnCheckedChangeListener(snoozeListener());

        //turn on/off color
        TextView txt = findViewById(R.id.switch_snooze_label);
        if (snooze.isChecked()) {
            txt.setTextColor(Color.RED);
        } else {
            TextView orgText = findViewById(R.id.quietHourLabel);
            txt.setTextColor(orgText.getTextColors().getDefaultColor());
        }

    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notificationsounds);

        // If no user logged in, no need to continue
        UserPrefs up = UserPrefs.getInstance();
        // Without an owner username the screen shows a toast and finishes, returning before any
        // setup so no control is bound.
        if (up.getOwnerUsername() == null || up.getOwnerUsername().isEmpty()) {
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupSnooze();
        setupQuietHours();
        setupAudioSource();
        setupNotificationSpinners();
        setupNavButtons();

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Converts the picked time to minutes since midnight, the form the settings store; 22:30
        // gives 22 * 60 + 30 = 1350.
        int tm = hourOfDay * 60 + minute;

        if (pickerMode == 1) {
            Button txt = findViewById(R.id.timePickerFrom);
            txt.setText(formatTime(hourOfDay, minute));
            settings.setQuietHourFrom(tm);
        } else if (pickerMode == 2) {
            // An end equal to the stored start is refused with a dialog and leaves both the button
            // text and the setting unchanged.
            if (tm == settings.getQuietHourFrom()) {
                UiUtils.showInfoDialog(this, "Invalid Time Range", "Quiet hour cannot start and end at the same time.");
            } else {
                Button txt = findViewById(R.id.timePickerTo);
                txt.setText(formatTime(hourOfDay, minute));
                settings.setQuietHourTo(tm);
            }
        }
    }

    public View.OnClickListener timeClickListener() {
        // Each call returns a new listener; both time buttons get one and tell themselves apart by
        // tag.
        return view -> onQuietTimeClicked(view);
    }
}
