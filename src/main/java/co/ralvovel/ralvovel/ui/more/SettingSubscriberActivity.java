/*
 * Subscriber settings screen with a default message reaction picker and a high-quality media
 * switch. Each change is written straight into the cached UserSettings as it happens, so
 * saveSettings has nothing to do on exit. The conversation section is shown only to paid users.
 * applyTheme maps a theme position to an app-wide night mode.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;

public class SettingSubscriberActivity extends BaseSettingsActivity {


    /**
     * Called on every toggle, so the cache always matches the switch.
     */
    private void setHighQuality(CompoundButton compoundButton, boolean checked) {
        settings.setHighQualityMedia(checked);
    }
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, SettingSubscriberActivity.class);
        return intent;
    }

    /**
     * Serves spinners by id. The theme branch applies a theme only when the position differs from
     * the stored one. The reaction branch turns the position into a reaction code and stores it
     * only when it changed.
     */
    private AdapterView.OnItemSelectedListener createThemeListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int i, long l) {
                Spinner s = (Spinner) spinner;
                if (s.getId() == R.id.spinnerTheme) {
                    // Set the default theme
                    final int themeInt = s.getSelectedItemPosition();
                    if (themeInt != settings.getAppTheme()) {
                        applyTheme(themeInt);
                    }
                }
                else if (s.getId() == R.id.spinnerReaction) {
                    // Set the default reaction
                    final int reactionInt = ChatText.reactionCodeForIndex(s.getSelectedItemPosition());
                    if (reactionInt != settings.getMsgReactDefault()) {
                        settings.setMsgReactDefault(reactionInt);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Empty because every control here saves as soon as it changes.
     */
    @Override
    protected void saveSettings() {
    }

    private void setupSpinners() {
        View view = findViewById(R.id.conversationHeading);
        // Heading and card follow the same rule, written two ways: visible for paid users, gone
        // otherwise.
        view.setVisibility(settings.isPaidUser() ? View.VISIBLE : View.GONE);
        view = findViewById(R.id.conversationCard);
        view.setVisibility(!settings.isPaidUser() ? View.GONE : View.VISIBLE);

        Spinner mSpinner = (Spinner) findViewById(R.id.spinnerReaction);
        // Seven entries at positions 0 to 6, matching the positions reactionIndex returns.
        String [] emojis = new String[] {"\ud83d\udc4d", "\ud83d\ude04", "\ud83d\ude0d", "\ud83d\ude32", "\ud83d\ude22", "\ud83d\ude24", "\u2764"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, emojis);
        mSpinner.setAdapter(adapter);
        // The stored code is turned back into a position before the listener is attached.
        mSpinner.setSelection(reactionIndex(settings.getMsgReactDefault()));
        mSpinner.setOnItemSelectedListener(createThemeListener());
    }
    private void setupHighQualitySwitch() {
        View view = findViewById(R.id.highQualitySetting);
        // The row is always made visible here.
        view.setVisibility(View.VISIBLE);
        SwitchCompat packetLimitSwitch = (SwitchCompat) findViewById(R.id.switch_highquality);
        packetLimitSwitch.setChecked(settings.isHighQualityMedia());
        packetLimitSwitch.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> setHighQuality(compoundButton, b));
    }


    /**
     * Stores the position first, then sets the app-wide night mode: 0 follows the system, 1 forces
     * light and 2 forces dark. Any other value is stored with no mode change.
     */
    void applyTheme(int mThemePos) {
        settings.setAppTheme(mThemePos);
        if (mThemePos == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        else if (mThemePos == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else if (mThemePos == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }
    // Maps a reaction code to its position in the reaction spinner
    private int reactionIndex(int reaction) {
        // Codes 20 to 60 map to positions 1 to 6, for example 32 gives 3. An unlisted code such as
        // 99 falls to position 0.
        switch(reaction) {
            case 20:
                return 1;
            case 30:
                return 2;
            case 32:
                return 3;
            case 40:
                return 4;
            case 50:
                return 5;
            case 60:
                return 6;
            default:
                return 0;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate fills settings from UserPrefs before the setup methods read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_subscriber);
        setupSpinners();
        setupHighQualitySwitch();
    }
}
