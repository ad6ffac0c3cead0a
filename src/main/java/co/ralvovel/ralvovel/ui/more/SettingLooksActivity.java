/*
 * Lets the user choose the app's light or dark appearance. A spinner offers System, Light and
 * Dark; the chosen position is stored as the app theme and applied through AppCompatDelegate. Each
 * selection is saved the moment it is made, so saveSettings has nothing to do. The shared listener
 * also handles a reaction spinner, storing the reaction code that ChatText maps from its position.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import app.cache.ChatText;

import co.ralvovel.ralvovel.R;

public class SettingLooksActivity extends BaseSettingsActivity {

    public static Intent createIntent(Context c) {
        Intent i = new Intent(c, SettingLooksActivity.class);
        return i;
    }

    /*
     * Spinners
     */

    private AdapterView.OnItemSelectedListener createSpinnerListener(){
        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Spinner spinner = (Spinner) parent;
                if (spinner.getId() == R.id.spinnerTheme) {

                    // skip if already set as such
                    int themeMode = spinner.getSelectedItemPosition();
                    if(themeMode == settings.getAppTheme()) {
                        return;
                    }

                    setThemeMode(themeMode);

                } else if (spinner.getId() == R.id.spinnerReaction) {

                    // Same pattern for reactions: the position is turned into a code, which is
                    // saved only when it differs from the stored default.
                    int chatReactionCode = ChatText.reactionCodeForIndex(spinner.getSelectedItemPosition());
                    if(chatReactionCode == settings.getMsgReactDefault())
                        return;

                    settings.setMsgReactDefault(chatReactionCode);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private void setupThemeSpinner(){

        // setup 'night mode' spinner.
        Spinner modeSpinner = findViewById(R.id.spinnerTheme);
        // Order matters: positions 0, 1 and 2 are exactly the theme codes that setThemeMode
        // understands.
        String[] modeArraySpinner = { "System", "Light", "Dark"};
        final ArrayAdapter modeAdapter = new ArrayAdapter(this,
                R.layout.item_support_spinner_dropdown, modeArraySpinner);
        modeSpinner.setAdapter(modeAdapter);
        // The stored theme code doubles as the spinner position, so the current mode appears
        // selected on open.
        modeSpinner.setSelection(settings.getAppTheme());
        modeSpinner.setOnItemSelectedListener(createSpinnerListener());
    }

    /**
     * Stores the code first, then maps it: 0 follows the system, 1 forces light and 2 forces dark.
     * Any other value is saved but leaves the night mode unchanged.
     */
    void setThemeMode(int themeMode) {
        settings.setAppTheme(themeMode);
        if(themeMode == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if(themeMode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if(themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    /*
     * Inherited Methods
     */

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_looks);

        setupThemeSpinner();
    }
}
