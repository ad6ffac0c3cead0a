/*
 * Account settings screen with buttons for the account password, a PIN, a server backup of chat
 * data, a restore from that backup, and advanced options. Backup and restore each pass through a
 * confirmation dialog, then promptIfNoPassword, then a network request guarded by the shared
 * saving flag and the inherited progressDialog. Password changes go through SetPasswordDialog,
 * which calls back onPasswordUpdated. PIN changes go through SettingPinActivity, started for
 * result with request code 100; an OK result refreshes the button labels. An intent extra
 * "promptPassword" opens the password dialog as soon as the screen is created.
 */
package co.ralvovel.ralvovel.ui.more.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.backup.ChatBackup;
import app.cache.UiUtils;
import app.network.BackupUploadRequest;
import app.network.RestoreBackupRequest;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.BaseSettingsActivity;

public class SettingAccountActivity extends BaseSettingsActivity implements SetPasswordDialog.OnPasswordUpdatedListener {

    /**
     * Nothing here is saved by the base class hook; changes are applied by the dialogs, requests
     * and PIN screen.
     */
    @Override
    protected void saveSettings() {
        // no-op
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the setup methods, because they look up buttons by id.
        setContentView(R.layout.activity_setting_account);

        setupPasswordButtons();
        setupBackupRestoreButtons();
        setupAdvanceButton();

        // Read after the buttons are wired, so the dialog opens on top of a fully set up screen.
        if(getIntent() != null){
            if(getIntent().getBooleanExtra("promptPassword", false)){
                showSetPasswordDialog();
            }
        }
    }

    private void setupBackupRestoreButtons(){
        // handle backup server click
        findViewById(R.id.btn_backup).setOnClickListener(this::confirmBackup);

        // handle restore server click
        findViewById(R.id.btn_restore).setOnClickListener(this::confirmRestore);
    }


    /**
     * Each label reads edit when a value is stored and set when the stored password or PIN is
     * empty. onActivityResult calls this again to refresh the labels after a PIN change.
     */
    private void setupPasswordButtons(){
        // password edit
        Button editBtn = (Button) findViewById(R.id.btn_password_edit);
        if(!settings.getPassword().isEmpty())
            editBtn.setText(R.string.menuedit); // set to edit
         else
            editBtn.setText(R.string.btnset);   // set to Set
        editBtn.setOnClickListener(this::onPasswordEditClicked);

        // lock screen button
        Button unlockBtn = (Button) findViewById(R.id.btn_password_unlock);
        if(!settings.getPin().isEmpty())
            unlockBtn.setText(R.string.menuedit); // set to edit
        else
            unlockBtn.setText(R.string.btnset);   // set to Set
        unlockBtn.setOnClickListener(this::onPasswordUnlockClicked);
    }

    private void setupAdvanceButton(){
        // handle advance options
        findViewById(R.id.advanceBtn).setOnClickListener(this::openAdvancedSettings);
    }

    private void startBackup(){
        // saving is shared with startRestore, so only one backup or restore runs at a time; a
        // second tap while one is running is ignored.
        if(saving)
            return;

        // The check comes before saving is set, so showing the prompt leaves saving false and a
        // later attempt is still allowed.
        if(promptIfNoPassword())
            return;

        saving = true;

        // The activity's toString() serves as the fragment tag of the progress dialog.
        progressDialog.show(getSupportFragmentManager(), toString());

        // start uploading
        BackupUploadRequest request = new BackupUploadRequest(ChatBackup.backupData());
        // Both outcomes clear saving and close the progress dialog, so a new attempt can start
        // afterwards.
        request.setListener(new BackupUploadRequest.BackupUploadListener() {
            @Override
            public void onSuccess() {
                saving = false;

                progressDialog.finishProgress();

                // toast a message
                UiUtils.showToast(getApplicationContext(), "Backup ok", Toast.LENGTH_LONG);
            }

            @Override
            public void onError(String message) {
                saving = false;

                progressDialog.finishProgress();

                // toast a message
                UiUtils.showToast(getApplicationContext(), "Backup failed: " + message, Toast.LENGTH_LONG);
            }
        });
        request.send();
    }


    /**
     * Same guards and order as startBackup: the busy flag, then the password check, then setting
     * the flag.
     */
    private void startRestore(){
        if(saving)
            return;

        if(promptIfNoPassword())
            return;

        saving = true;

        progressDialog.show(getSupportFragmentManager(), toString());

        // ok, start restore
        RestoreBackupRequest restoreRequest = new RestoreBackupRequest();
        restoreRequest.setListener(new RestoreBackupRequest.RestoreBackupListener() {
            @Override
            public void onSuccess() {
                // Restore results are posted to the UI thread before they touch dialogs or the
                // saving flag.
                runOnUiThread(() -> showSuccess());
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> showFailure(message));
            }

            private void showFailure(String message){
                saving = false;

                progressDialog.finishProgress();

                // toast a message
                UiUtils.showToast(getApplicationContext(), "Failed to restore: " + message, Toast.LENGTH_LONG);
            }

            // On success the user is told that the app will exit, and the Ok button ends the
            // process.
            private void showSuccess(){
                saving = false;

                progressDialog.finishProgress();

                // show next alert to exit
                AlertDialog dialog = new AlertDialog.Builder(SettingAccountActivity.this).create();
                dialog.setTitle("Successfully restored");
                dialog.setMessage("RalvoVel will now exit. Please restart to see all the messages.");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog1, which) -> exitApp(dialog1, which));
                // Not cancelable, so the Ok button is the only way out.
                dialog.setCancelable(false);
                dialog.show();
            }

            private static void exitApp(DialogInterface dialog, int button) {
                // Ends the whole process with status 0, not just this activity.
                System.exit(0);
            }
        });
        restoreRequest.send();
    }

    /**
     * Returns true when no password is stored and a prompt was shown instead; callers then stop.
     * Returns false when a password exists. Example: with an empty password, tapping Ok on the
     * prompt clicks the password edit button, which opens SetPasswordDialog.
     */
    private boolean promptIfNoPassword(){
        if(!settings.getPassword().isEmpty())
            return false;

        // show prompt dialog
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("No password set");
        dialog.setMessage("Please set a password for this account so you can recover the account later.");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog1, which) -> onPasswordPromptConfirmed(dialog1, which));
        dialog.show();

        return true;
    }

    private void openAdvancedSettings(View view) {
        Intent intent = SettingAccountAdvancedActivity.createIntent(this);
        startActivity(intent);
    }

    private void confirmRestore(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Restore Backup?");
        dialog.setMessage("Merge RalvoVel data from previous server backup with data on the device? This will not delete any new/old data already on device.");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Restore", (dialog1, which) -> onRestoreConfirmed(dialog1, which));
        // The cast selects the setButton overload that takes a DialogInterface.OnClickListener; a
        // null listener just closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private void onRestoreConfirmed(DialogInterface dialog1, int which) {
        startRestore();
    }

    private void confirmBackup(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Replace Backup?");
        dialog.setMessage("Backup RalvoVel data from this device to the server? This will replace previous backup on the server if applicable.");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Backup", (dialog1, which) -> onBackupConfirmed(dialog1, which));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        dialog.show();

    }

    private void onBackupConfirmed(DialogInterface dialog1, int which) {
        startBackup();
    }

    private void onPasswordUnlockClicked(View view) {
        startPinChange();
    }


    public static Intent createIntent(Context context){
        return new Intent(context, SettingAccountActivity.class);
    }

    /**
     * @param askPassword set to true to make activity show password Set dialog
     */
    public static Intent createIntentWithPrompt(Context context, boolean askPassword){
        Intent intent = new Intent(context, SettingAccountActivity.class);
        // onCreate reads this back under the same key, with false as the default.
        intent.putExtra("promptPassword", askPassword);
        return intent;
    }


    private void onPasswordPromptConfirmed(DialogInterface dialog1, int which) {
        // set password button if user want to
        Button setBtn = (Button) findViewById(R.id.btn_password_edit);
        // callOnClick runs the listener set in setupPasswordButtons, onPasswordEditClicked, so the
        // prompt reaches the same dialog as a normal tap.
        setBtn.callOnClick();
    }

    private void onPasswordEditClicked(View view) {
        showSetPasswordDialog();
    }


    private void showSetPasswordDialog() {
        // show input dialog
        SetPasswordDialog dialog = new SetPasswordDialog();
        dialog.setCallback(this);
        // Back and outside touches do not close it; only its own buttons do.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "SetPasswordDialog");
    }

    private void startPinChange(){
        // true opens SettingPinActivity in change mode, which shows SET and REMOVE instead of
        // unlocking on a match.
        Intent i = SettingPinActivity.createIntent(this, true);
        // onActivityResult matches request code 100.
        startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // SettingPinActivity returns OK after a PIN is set or removed. Cancelled results leave the
        // labels as they are.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            // this means pin set is changed
            setupPasswordButtons(); // refresh

            UiUtils.showToast(getApplicationContext(), "Pin Changed", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Called by SetPasswordDialog after the server accepts. The label is switched here directly
     * rather than being rebuilt from settings.
     */
    @Override
    public void onPasswordUpdated() {
        // toast a message
        UiUtils.showToast(getApplicationContext(), "Password is set", Toast.LENGTH_SHORT);
        ((Button) findViewById(R.id.btn_password_edit)).setText(R.string.menuedit); // set to edit
    }

}
