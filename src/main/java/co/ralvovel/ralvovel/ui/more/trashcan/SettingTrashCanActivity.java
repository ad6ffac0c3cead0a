/*
 * Shows the trash can settings layout inside the shared settings base screen. saveSettings is
 * empty because there is nothing to save.
 */
package co.ralvovel.ralvovel.ui.more.trashcan;

import android.os.Bundle;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.BaseSettingsActivity;

public class SettingTrashCanActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_trashcan);
    }

    @Override
    protected void saveSettings() {
    }
}
