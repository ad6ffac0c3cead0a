/*
 * Builds the privacy and media settings screen. The three photo switches write to settings as soon
 * as they change. The searchable switch and the gallery visibility spinner are only read back in
 * saveSettings, which sends both in one UpdatePrivacy request when either differs from the stored
 * value.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.R;

import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.network.UpdatePrivacy;

public class SettingPrivacyMediaActivity extends BaseSettingsActivity {

    private void onAutoLoadPhotoChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setAutoLoadPhoto(isChecked);
    }

    private void onAutoSaveCameraChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setAutoSavePhotoTaken(isChecked);
    }

    private void onAutoSaveFriendChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setAutoSavePhotoFriends(isChecked);
    }

    /**
     * Getting the intent for this activity when invoked from outside
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SettingPrivacyMediaActivity.class);
    }

    private void setupPhotoSwitches() {
        // auto-load and auto-save photo
        SwitchCompat autoLoad = findViewById(R.id.switch_autoLoadPhoto);
        autoLoad.setChecked(settings.isAutoLoadPhoto());
        // Each switch is filled before its listener is attached, so setting the initial state
        // writes nothing back.
        autoLoad.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoLoadPhotoChanged(buttonView, isChecked));

        SwitchCompat autoSaveCam = findViewById(R.id.switch_autoSaveCameraPhoto);
        autoSaveCam.setChecked(settings.isAutoSavePhotoTaken());
        autoSaveCam.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoSaveCameraChanged(buttonView, isChecked));

        SwitchCompat autoSaveFriend = findViewById(R.id.switch_autoSaveFriendPhoto);
        autoSaveFriend.setChecked(settings.isAutoSavePhotoFriends());
        autoSaveFriend.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoSaveFriendChanged(buttonView, isChecked));
    }

    private void setupSearchSettings() {
        // Setup the search settings
        SwitchCompat searchable = findViewById(R.id.switch_searchable);
        searchable.setChecked(settings.isSearchable());

        // Gallery positions 0 to 2 (Myself, Friends, Everyone) are used directly as the stored
        // privacy value, with no mapping.
        Spinner gallery = (Spinner) findViewById(R.id.spinnerGallery);
        String[] visibility = new String[]{"Myself", "Friends", "Everyone"};

        ArrayAdapter<String> mediaPrivacyAdapter = new ArrayAdapter<String>(
                this, R.layout.item_support_spinner_dropdown, visibility);
        gallery.setAdapter(mediaPrivacyAdapter);
        gallery.setSelection(settings.getPrivacyGallery());
    }

    @Override
    protected void saveSettings() {
        SwitchCompat searchable = findViewById(R.id.switch_searchable);
        Spinner gallery = (Spinner) findViewById(R.id.spinnerGallery);
        // Nothing is sent when both controls still match settings. The request carries the stored
        // deanon and direct flags unchanged, alongside the two edited values.
        if (searchable.isChecked() != settings.isSearchable() || gallery.getSelectedItemPosition() != settings.getPrivacyGallery()) {
            UpdatePrivacy updatePrivacy = new UpdatePrivacy(searchable.isChecked(), settings.isDeanonEnabled(),
                    settings.isDirectEnabled(), gallery.getSelectedItemPosition());
            updatePrivacy.setListener(new UpdatePrivacy.PrivacyCallback() {
                @Override
                public void onSuccess() {
                    // After the server accepts, only ListenerHub.setRefreshRun() is called; the
                    // settings values are not written here.
                    ListenerHub.setRefreshRun();
                }

                @Override
                public void onError(String response) {
                    // A failed request shows the server response as a toast using the application
                    // context.
                    UiUtils.showToast(getApplicationContext(), response, Toast.LENGTH_SHORT);
                }
            });
            updatePrivacy.send();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_privacymedia);

        setupSearchSettings();
        setupPhotoSwitches();
    }
}
