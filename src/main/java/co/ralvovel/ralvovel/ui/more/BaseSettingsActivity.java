/*
 * Base for settings screens: onCreate points settings at the UserPrefs singleton's cache, and both
 * the toolbar home button and the back button call the subclass's saveSettings before finishing,
 * so edits are sent on either way out. The saving flag is left for subclasses to guard their own
 * requests.
 */
package co.ralvovel.ralvovel.ui.more;

import android.os.Bundle;
import android.view.MenuItem;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

import app.settings.UserPrefs;
import app.settings.UserSettings;

public abstract class BaseSettingsActivity extends RalvoVelBaseActivity {

    protected UserSettings settings;
    protected boolean saving = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = UserPrefs.getInstance().cache;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            saveSettings();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        saveSettings();
        finish();
    }

     protected abstract void saveSettings();

}
