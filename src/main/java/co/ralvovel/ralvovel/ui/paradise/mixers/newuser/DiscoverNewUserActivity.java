/*
 * Edits the user's Discover settings: a discoverable switch, an anonymous switch, a three-level
 * reputation-needed spinner and a bio. Every control starts from the UserPrefs cache, and
 * hasChanges compares the controls with those cached values. Back, home and save all run through
 * confirmExit or saveMixer. A save sends a DiscoverUpdate and, on success, returns RESULT_OK with
 * data "1" if the user was newly enabled and "0" otherwise, which DiscoverActivity uses to update
 * its grid.
 */
package co.ralvovel.ralvovel.ui.paradise.mixers.newuser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.cache.ContactCache;
import app.cache.UiUtils;
import app.network.DiscoverUpdate;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;

public class DiscoverNewUserActivity extends RalvoVelBaseActivity {

    private SwitchCompat mixerSwitch;
    private SwitchCompat anonSwitch;
    private Spinner proOnlySpinner;
    private EditText mixerInput;
    private ViewGroup optionsContainer;

    private boolean hasChanges() {
        // Uses the non-short-circuit |, so every comparison runs; the result equals an ||. The bio
        // is trimmed, so whitespace-only edits are not counted as changes. The spinner position is
        // compared directly with the stored requirement, so positions 0 to 2 are the stored
        // values.
        String mixerMessage = mixerInput.getText().toString().trim();
        return ((mixerSwitch.isChecked() != UserPrefs.getInstance().cache.isDiscoverableReal()
                | anonSwitch.isChecked() != UserPrefs.getInstance().cache.isDiscoverableAnon()
                | proOnlySpinner.getSelectedItemPosition() != UserPrefs.getInstance().cache.getDiscoverRepNeeded())
                | !mixerMessage.equals(UserPrefs.getInstance().cache.getDiscoverBio()));
    }

    private void exit() {
        finish();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        exit();
    }

    private void onEditProfileClicked(Context context, DialogInterface dialog, int which) {
        startActivity(ProfileEditActivity.createIntent(context));
    }

    private void onMixerToggled(CompoundButton buttonView, boolean isChecked) {
        // Dims the options to 40% and disables them while discovery is off. Their values stay as
        // they are, so they are still compared and sent on save.
        optionsContainer.setAlpha(isChecked ? 1 : 0.4f);
        anonSwitch.setEnabled(isChecked);
        proOnlySpinner.setEnabled(isChecked);
        mixerInput.setEnabled(isChecked);
    }


    public static Intent createIntent(Context context) {
        return new Intent(context, DiscoverNewUserActivity.class);
    }

    private AdapterView.OnItemSelectedListener proOnlyListener() {
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Spinner thisSpinner = (Spinner)parent;
                // Rejects a nonzero level above the user's own trustLevel and restores the stored
                // value. For example, trustLevel 1 with position 2 chosen shows the dialog and
                // reverts. The reverted selection equals the stored one, so the listener's next
                // call does nothing, and the revert cannot loop.
                if (thisSpinner.getId() == R.id.spinnerproonly) {
                    int spinnerPos = thisSpinner.getSelectedItemPosition();
                    int userDefined = UserPrefs.getInstance().cache.getDiscoverRepNeeded();
                    if (spinnerPos != userDefined) {
                        if (spinnerPos > 0 && spinnerPos > ContactCache.getInstance().getCurrentContact().trustLevel) {
                            UiUtils.showInfoDialog(DiscoverNewUserActivity.this, "Invalid Selection", "Reputation needed from others to message you cannot be higher than the reputation you currently have. Try increasing your Reputation or lowering the requirement.");
                            thisSpinner.setSelection(userDefined);
                        }
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        return listener;
    }

    /**
     * Ok opens the profile editor and leaves this screen open. Cancel only closes the dialog.
     */
    private void showNoImageDialog(Context context) {
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();
        dialog.setTitle("No profile image");
        dialog.setMessage("You don't have a profile image setup yet, would you like to update your profile?");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener)null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (di, i) -> onEditProfileClicked(context, di, i));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void initViews() {
        mixerSwitch = (SwitchCompat) findViewById(R.id.switch_mixer);
        anonSwitch = (SwitchCompat) findViewById(R.id.switch_anon);
        proOnlySpinner = (Spinner) findViewById(R.id.spinnerproonly);
        mixerInput = (EditText) findViewById(R.id.mixerInputText);
        optionsContainer = (ViewGroup) findViewById(R.id.discoverOptions);

        mixerSwitch.setChecked(UserPrefs.getInstance().cache.isDiscoverableReal());
        mixerSwitch.setOnCheckedChangeListener((cb, ic) -> onMixerToggled(cb, ic));
        anonSwitch.setChecked(UserPrefs.getInstance().cache.isDiscoverableAnon());
        proOnlySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item_support_spinner_dropdown, new String[]{getString(R.string.pro_none), getString(R.string.pro_one), getString(R.string.pro_two)}));
        proOnlySpinner.setSelection(UserPrefs.getInstance().cache.getDiscoverRepNeeded());
        proOnlySpinner.setOnItemSelectedListener(proOnlyListener());
        mixerInput.setText(UserPrefs.getInstance().cache.getDiscoverBio());

        optionsContainer.setAlpha(mixerSwitch.isChecked() ? 1 : 0.4f);
        anonSwitch.setEnabled(mixerSwitch.isChecked());
        proOnlySpinner.setEnabled(mixerSwitch.isChecked());
        mixerInput.setEnabled(mixerSwitch.isChecked());
    }


    /**
     * With changes, asks to save in a dialog that cannot be dismissed without choosing. Yes goes
     * to saveMixer, which stays open if the profile image is missing or the request fails. No
     * exits without saving.
     */
    protected void confirmExit() {
        if (hasChanges()) {

            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.create();
            dialog.setTitle("Save Changes?");
            dialog.setMessage("Would you like to save the changes you made about Mixer before exiting?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (di, i) -> saveMixer());
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (di, i) -> onDiscardConfirmed(di, i));
            dialog.setCancelable(false);
            dialog.show();
        }  else {
            exit();
        }
    }

    protected void saveMixer() {
        // With no changes it just exits. Enabling discovery requires a profile image; otherwise
        // the no-image dialog is shown and nothing is sent.
        if (hasChanges()) {
            if (mixerSwitch.isChecked() && ContactCache.getInstance().getCurrentContact().image == null) { //No image
                showNoImageDialog(this);
            } else {
                boolean newUser = false;
                // True only when the switch goes from off in the cache to on, which is what makes
                // the result "1".
                if (mixerSwitch.isChecked() && !UserPrefs.getInstance().cache.isDiscoverableReal()) newUser = true;
                final boolean finalNewUser = newUser;

                String message = mixerInput.getText().toString().trim();
                progressDialog.show(getSupportFragmentManager(), toString());
                // The spinner position is sent as the reputation requirement along with the
                // switches and the trimmed bio.
                DiscoverUpdate updateRequest = new DiscoverUpdate(mixerSwitch.isChecked(), anonSwitch.isChecked(), proOnlySpinner.getSelectedItemPosition(), message);
                updateRequest.setListener(new DiscoverUpdate.DiscoverUpdateListener() {
                    @Override
                    public void onSuccess() {
                        progressDialog.finishProgress();
                        UiUtils.showToast(DiscoverNewUserActivity.this, "Mixer Saved", Toast.LENGTH_SHORT);
                        Intent result = new Intent();
                        result.setData(Uri.parse(finalNewUser? "1" : "0"));
                        setResult(RESULT_OK, result);
                        exit();
                    }

                    @Override
                    public void onError(String message) {
                        progressDialog.finishProgress();
                        UiUtils.showToast(DiscoverNewUserActivity.this, message, Toast.LENGTH_SHORT);
                    }
                });
                updateRequest.execute();
            }
        } else {
            exit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paradise_mixer_new);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the menu_save item handled below.
        getMenuInflater().inflate(R.menu.menu_nearby_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow takes the same confirmation path as the back button instead of
            // finishing directly.
            case android.R.id.home:
                confirmExit();
                return true;
            case R.id.menu_save:
                saveMixer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
