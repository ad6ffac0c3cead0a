/*
 * Advanced account screen with three actions: open ManageSpaceActivity for cleanup on the device,
 * delete the user's questions and pulse on the server, or deactivate the account. Server cleanup
 * asks for confirmation and sends DbClean. On success it offers to clear local data as well, which
 * runs ClearDataTask in the background. Deactivation is handed to UnregisterConfirmDialog, whose
 * listener shows a final alert that starts the main screen and ends the process. The inherited
 * progressDialog is shown during both the server request and the background task.
 */
package co.ralvovel.ralvovel.ui.more.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;
import app.data.Conversation;
import app.data.Result;
import data.PostDao;
import app.network.DbClean;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.MainActivity;
import co.ralvovel.ralvovel.ui.manage_space.ManageSpaceActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingAccountAdvancedActivity extends RalvoVelBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_advance);

        setupCleanupDeviceButton();
        setupCleanupServerButton();
        setupDeactivateButton();
    }

    private void setupCleanupDeviceButton(){
        findViewById(R.id.btn_cleanupDevice).setOnClickListener(this::openCleanupDevice);
    }

    private void setupCleanupServerButton(){
        // The confirmation is built inline; only Yes sends the request, and No just closes the
        // alert.
        findViewById(R.id.btn_cleanupServer).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Delete all your Questions & Pulse on the server?")
                .setPositiveButton("Yes", (dialog, which) -> confirmCleanupServer(v))
                .setNegativeButton("No", null).show());
    }

    private void setupDeactivateButton(){
        findViewById(R.id.btn_deactivate).setOnClickListener(this::confirmDeactivate);
    }

    private void confirmDeactivate(View view) {
        // confirm and then do the deactivate and unregister.
        UnregisterConfirmDialog dialog = new UnregisterConfirmDialog();
        // The listener runs only when the dialog reports that the account was unregistered.
        dialog.setListener(SettingAccountAdvancedActivity.this::showAccountUnregistered);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "UnregisterConfirmDialog");
    }

    private void showAccountUnregistered() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Account unregistered");
        dialog.setMessage("Account unregistered. App will now exit.");
        dialog.setCancelable(false);
        // Not cancelable, so the Ok button is the only path, and it ends the app.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog1, which) -> onAppRestartConfirmed(dialog1, which));
        dialog.show();
    }

    /**
     * Starts the main launch intent and finishes this screen, then System.exit ends the whole
     * process.
     */
    private void onAppRestartConfirmed(DialogInterface dialog1, int which) {
        Intent intent = MainActivity.createLaunchIntent(SettingAccountAdvancedActivity.this);
        startActivity(intent);
        finish();

        System.exit(0);
    }

    private void confirmCleanupServer(View view) {
        progressDialog.show(getSupportFragmentManager(), toString());

        DbClean clean = new DbClean("0");
        clean.setListener(new DbClean.DbCleanListener() {
            @Override
            public void onSuccess() {
                // After the server delete succeeds, the user chooses whether to clear local data
                // as well.
                progressDialog.finishProgress();

                // show next alert to ask user to clean local messages
                AlertDialog dialog = new AlertDialog.Builder(SettingAccountAdvancedActivity.this).create();
                dialog.setTitle("All Done");
                dialog.setMessage("All your server Questions & Pulse are deleted. Delete all Questions & Pulse stored on your device as well?");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog1, which) -> deleteLocalData(dialog1, which));
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
                dialog.show();
            }

            @Override
            public void onError(String message) {
                // On failure only the server's message is shown, and no local data is touched.
                progressDialog.finishProgress();

                // toast a message
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }

            private void deleteLocalData(DialogInterface dialog1, int which) {
                // With ageLimit 0 and includeLocal true, any sent or pulled conversation whose
                // last message time is before the current moment is removed, and then all posts
                // are deleted.
                new ClearDataTask(SettingAccountAdvancedActivity.this, 0, true)
                        .execute();
            }
        });
        clean.send();
    }

    private void openCleanupDevice(View view) {
        Intent intent = ManageSpaceActivity.createIntent(this);
        startActivity(intent);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingAccountAdvancedActivity.class);
    }

    /**
     * The task handles;
     * - delete conversations older than the age limit
     * - delete all posts
     */
    private static class ClearDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference, so the running task does not keep the activity alive; each UI step
         * checks that it is still there and not finishing.
         */
        private WeakReference<SettingAccountAdvancedActivity> activityRef;
        /**
         * Milliseconds. A conversation is removed when its last message time is earlier than now
         * minus this value.
         */
        private long ageLimit;
        /**
         * When false, only pulled conversations are checked; sent conversations are kept.
         */
        private boolean includeLocal;

        public ClearDataTask(SettingAccountAdvancedActivity activity, long ageLimit, boolean includeLocal) {
            this.activityRef = new WeakReference<>(activity);
            this.ageLimit = ageLimit;
            this.includeLocal = includeLocal;
        }

        @Override
        protected Void doInBackground(Void... unusedParams) {
            // One Result object is passed to both searches.
            Result result = new Result();

            // handle conversations which my latest message older than age limit
            if (includeLocal) {
                ArrayList<Conversation> sent = ConversationStore.getInstance().searchSentConversations(result);
                for (Conversation c : sent) {
                    // The current time is read on each pass. Example: with ageLimit 86400000 (one
                    // day), a conversation last active two days ago is removed, and one active an
                    // hour ago is kept.
                    if (c.lastMessage().time < (ChatText.nowMillis() - ageLimit)) {

                        ConversationStore.getInstance().removeConversation(c.username);
                    }
                }
            }

            // Pulled conversations are checked whatever includeLocal is set to.
            ArrayList<Conversation> pulled = ConversationStore.getInstance().searchPulledConversations(result);
            for (Conversation c : pulled) {
                if (c.lastMessage().time < (ChatText.nowMillis() - ageLimit)) {
                    ConversationStore.getInstance().removeConversation(c.username);
                }
            }

            // Posts are deleted without any age check.
            PostDao.deleteAll();

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; if the activity is gone, no progress is
            // shown.
            SettingAccountAdvancedActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            if (activity.progressDialog != null)
                activity.progressDialog.show(activity.getSupportFragmentManager(), toString()); // unique tag so do not pop ups

            // ready stays true while the clear runs and is set back to false in onPostExecute.
            // The reset in onPostExecute runs even if the activity has gone.
            ConversationStore.getInstance().ready = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // These resets come before the activity check, so they run even when the activity has
            // gone.
            ConversationStore.getInstance().ready = false;
            ListenerHub.notificationClear();
            ListenerHub.toggleOn();

            SettingAccountAdvancedActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // The progress dialog is closed and the toast shown only while the activity is still
            // alive.
            if (activity.progressDialog != null)
                activity.progressDialog.finishProgress();

            UiUtils.showToast(activity, "All done! :)", Toast.LENGTH_LONG);
        }
    }

}
