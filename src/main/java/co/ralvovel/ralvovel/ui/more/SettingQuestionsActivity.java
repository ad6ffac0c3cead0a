/*
 * Lets the user set how often topic questions arrive and which categories they come from, toggle
 * two privacy switches, send a QuestionBlockClear request from the Clear button, and purge old
 * conversations. onCreate fills the views from the cached UserSettings. One shared spinner
 * listener routes the frequency spinner to applyAnonLevel, which sends a QuestionUpdateTask, and
 * routes the age spinner to a confirm dialog that starts DeleteOldMessagesTask. The saving flag
 * lets one question update run at a time, and either callback clears it. On exit, saveSettings
 * resends categories and privacy only when the views differ from the cache.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.data.Conversation;
import app.data.Result;

import app.model.TopicCategory;

import app.network.QuestionBlockClear;
import app.network.QuestionUpdateTask;
import app.network.UpdatePrivacy;

import app.settings.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class SettingQuestionsActivity
        extends BaseSettingsActivity
{

    /**
     * Collects the label text of every checked box in checkBoxGroup; each child must be a CheckBox
     * or the cast throws. The labels are compared with settings.getReceiveQuestionTypes(), so they
     * must spell category names the same way the stored set does, such as the "Movie/TV" string
     * read in loadCategoryChecks.
     */
    private HashSet<String> getCheckedTexts() {
        HashSet<String> result = new HashSet<>();
        LinearLayout groupView = (LinearLayout) findViewById(R.id.checkBoxGroup);
        for (int i = 0; i < groupView.getChildCount(); i++) {
            CheckBox check = (CheckBox)groupView.getChildAt(i);
            if (check.isChecked()) {
                result.add(check.getText().toString());
            }
        }
        return result;
    }
    /**
     * Fired by the Clear button; the view argument is ignored. The inherited progressDialog is
     * shown only when it exists, and both callbacks close it before showing a toast with the
     * result.
     */
    private void clearHistory(View unused) {
        if (progressDialog != null) progressDialog.show(getSupportFragmentManager(), toString());
        QuestionBlockClear task = new QuestionBlockClear();
        task.setListener(new QuestionBlockClear.BlockClearListener() {
            @Override
            public void onSuccess() {
                if (progressDialog != null) progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), "Done", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                if (progressDialog != null) progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }
    public static Intent newIntent(Context context) {
        return new Intent(context, SettingQuestionsActivity.class);
    }
    /**
     * One listener serves both spinners and branches on the spinner's id, so a spinner with any
     * other id does nothing.
     */
    private AdapterView.OnItemSelectedListener createItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int i, long l) {
                Spinner s = (Spinner) spinner;
                // Position 0 is "Never", which disables every category box, and positions 1 and 2
                // enable them. Android also reports the initial selection once the listener is
                // attached; setupAnonSpinner selected the stored frequency first, so the
                // comparison keeps that callback from sending a request.
                if (s.getId() == R.id.spinnerAnonSelectione) {
                    int selection = s.getSelectedItemPosition();
                    boolean enabled = selection != 0;
                    LinearLayout groupView = (LinearLayout) findViewById(R.id.checkBoxGroup);
                    for (int child = 0; child < groupView.getChildCount(); child++) {
                        View item = groupView.getChildAt(child);
                        item.setEnabled(enabled);
                    }
                    if (selection != settings.getWorldQuestionFrequency()) {
                        applyAnonLevel(selection);
                    }
                }
                else if(s.getId() == R.id.spinnerDelete) {
                    // Time for a history purge! (cleanup)
                    int selection = s.getSelectedItemPosition();
                    // Position 0 is the "Select time" placeholder, and the reset below lands here
                    // too, so it does nothing.
                    if (selection == 0) {
                        // Nothing selected
                        return;
                    }
                    // Maps the position to a day count: 1 gives 14, 2 gives 21 and 3 gives 28,
                    // matching the labels.
                    final int minDays = selection * 7 + 7;
                    AlertDialog alert = new AlertDialog
                            .Builder(SettingQuestionsActivity.this).create();
                    alert.setTitle("Please wait");
                    alert.setMessage("This could take a while. Please wait for completion otherwise bad things could happen.");
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (dialog, button) -> {
                        // The day count becomes milliseconds as a long. 28 days is 28 × 86,400,000
                        // = 2,419,200,000 ms, which is above Integer.MAX_VALUE, so the L suffix
                        // keeps the product from overflowing. Nothing runs unless Ok is pressed;
                        // Cancel only closes the dialog.
                        new DeleteOldMessagesTask(SettingQuestionsActivity.this, minDays * 86400000L).execute();
                    });
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                    alert.show();
                    // Resetting to the placeholder lets the user pick the same age again later,
                    // since a spinner only reports changes.
                    s.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    private void setupClearButton() {
        Button clearButton = (Button) findViewById(R.id.btnClear);
        clearButton.setOnClickListener((v) -> clearHistory(v));
    }
    /**
     * Spinner positions 0 to 2 are the stored world question frequency itself, so the index is
     * read and written directly. The selection is set before the listener is attached.
     */
    private void setupAnonSpinner() {
        Spinner mSpinner = (Spinner) findViewById(R.id.spinnerAnonSelectione);
        String [] choices = new String[] {"Never", "Sometimes", "Often"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, choices);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(settings.getWorldQuestionFrequency());
        mSpinner.setOnItemSelectedListener(createItemSelectedListener());
    }
    /**
     * Starts on the placeholder so no purge is offered when the screen opens.
     */
    private void setupDeleteSpinner() {
        Spinner mSpinner = (Spinner) findViewById(R.id.spinnerDelete);
        String [] choices = new String[] {"Select time", "2 weeks ago", "3 weeks ago", "4 weeks ago"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, choices);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(0);
        mSpinner.setOnItemSelectedListener(createItemSelectedListener());
    }
    /**
     * Shows the cached privacy flags. saveSettings later compares the switch states with these
     * same values to decide whether to send UpdatePrivacy.
     */
    private void loadSwitchStates() {
        SwitchCompat packetLimitSwitch = (SwitchCompat) findViewById(R.id.switch_deanon);
        packetLimitSwitch.setChecked(settings.isDeanonEnabled());
        packetLimitSwitch = (SwitchCompat) findViewById(R.id.switch_direct);
        packetLimitSwitch.setChecked(settings.isDirectEnabled());
    }
    /**
     * Ticks each category box whose name is in the stored receive set. Five boxes use
     * TopicCategory names and Movies uses the literal "Movie/TV".
     */
    private void loadCategoryChecks() {
        CheckBox check = (CheckBox)findViewById(R.id.chkCateGeneral);
        check.setChecked(settings.getReceiveQuestionTypes().contains(TopicCategory.General.toString()));
        check = (CheckBox)findViewById(R.id.chkCateFood);
        check.setChecked(settings.getReceiveQuestionTypes().contains(TopicCategory.Food.toString()));
        check = (CheckBox)findViewById(R.id.chkCateMovies);
        check.setChecked(settings.getReceiveQuestionTypes().contains("Movie/TV"));
        check = (CheckBox)findViewById(R.id.chkCateRomance);
        check.setChecked(settings.getReceiveQuestionTypes().contains(TopicCategory.Romance.toString()));
        check = (CheckBox)findViewById(R.id.chkCateGames);
        check.setChecked(settings.getReceiveQuestionTypes().contains(TopicCategory.Games.toString()));
        check = (CheckBox)findViewById(R.id.chkCateLifestyle);
        check.setChecked(settings.getReceiveQuestionTypes().contains(TopicCategory.Lifestyle.toString()));

        // Boxes start disabled when the stored frequency is 0, the same rule the frequency spinner
        // applies on change.
        LinearLayout groupView = (LinearLayout) findViewById(R.id.checkBoxGroup);
        for (int i = 0; i < groupView.getChildCount(); i++) {
            View item = groupView.getChildAt(i);
            item.setEnabled(settings.getWorldQuestionFrequency() != 0);
        }
    }

    /**
     * Sends the frequency level and, only if they changed, the checked categories. While another
     * update is in flight it returns at once, so a call made during that time sends nothing.
     */
    private void applyAnonLevel(int value) {
        if (saving) return;
        saving = true;
        HashSet<String> categories = getCheckedTexts();

        // For example, choosing "Often" with no box ticked sends level 0 with null categories.
        if (categories.size() == 0) {
            // No category checked: set level to zero and leave categories unchanged (null)
            value = 0;
            categories = null;
        }
        else if (categories.equals(settings.getReceiveQuestionTypes())) {
            // No change. Leave as null
            categories = null;
        }
        LinearLayout groupView = (LinearLayout) findViewById(R.id.checkBoxGroup);
        progressDialog.show(getSupportFragmentManager(), toString());
        // The number of children in checkBoxGroup is sent along with the level and category set.
        QuestionUpdateTask task = new QuestionUpdateTask(value, categories, groupView.getChildCount());
        task.setListener(new QuestionUpdateTask.QuestionUpdateListener() {
            @Override
            public void onSuccess() {
                // Both callbacks clear saving so that the next change can be sent.
                saving = false;
                progressDialog.finishProgress();
            }

            @Override
            public void onError(String errorMsg) {
                progressDialog.finishProgress();
                saving = false;
                // The spinner goes back to the cached frequency. That equals the stored value, so
                // the selection callback it causes sends no new request.
                Spinner s = (Spinner) findViewById(R.id.spinnerAnonSelectione);
                s.setSelection(settings.getWorldQuestionFrequency());
                UiUtils.showToast(getApplicationContext(), "Failed to change Settings, ensure internet connection is active", Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    @Override
    protected void saveSettings() {
        if (!getCheckedTexts().equals(settings.getReceiveQuestionTypes())) {
            applyAnonLevel(((Spinner) findViewById(R.id.spinnerAnonSelectione)).getSelectedItemPosition());
        }
        SwitchCompat deanonSwitch = (SwitchCompat) findViewById(R.id.switch_deanon);
        SwitchCompat directSwitch = (SwitchCompat) findViewById(R.id.switch_direct);
        // Privacy is sent only when a switch differs from the cache. The searchable and gallery
        // values are passed on from settings unchanged.
        if (deanonSwitch.isChecked() != settings.isDeanonEnabled() ||
            directSwitch.isChecked() != settings.isDirectEnabled()) {
            UpdatePrivacy callPrivacy = new UpdatePrivacy(
                    settings.isSearchable(), deanonSwitch.isChecked(),
                    directSwitch.isChecked(), settings.getPrivacyGallery());
            callPrivacy.setListener(new UpdatePrivacy.PrivacyCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(String error) {
                    // Uses the application context because the activity is finishing once
                    // saveSettings returns.
                    UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
                }
            });
            callPrivacy.send();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the setup methods below, since each one looks up its views
        // by id.
        setContentView(R.layout.activity_setting_questions);
        settings = UserPrefs.getInstance().cache;
        setupAnonSpinner();
        loadCategoryChecks();
        loadSwitchStates();
        setupDeleteSpinner();
        setupClearButton();
    }

    /**
     * Runs the purge off the main thread. The class is static and holds the activity only through
     * a weak reference, so the task does not keep a closed activity alive; each callback checks
     * whether the activity is still there.
     */
    private static class DeleteOldMessagesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SettingQuestionsActivity> activityRef;
        private long ageMillis;

        public DeleteOldMessagesTask(SettingQuestionsActivity activity, long ageMillis) {
            this.activityRef = new WeakReference<>(activity);
            this.ageMillis = ageMillis;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Result result = new Result();
            // The Result object is handed to the search and is not read afterward.
            ArrayList<Conversation> conversations = ConversationStore.getInstance().searchPulledConversations(result);
            for (Conversation conversation : conversations) {
                // Removes a conversation whose last message is older than the cutoff and that is
                // not already marked deleted. With ageMillis 1,209,600,000 (14 days), a
                // conversation last active 15 days ago is removed and one active 13 days ago is
                // kept.
                if (conversation.lastMessage().time < ChatText.nowMillis() - ageMillis) {
                    if (!conversation.deleted) {
                        ConversationStore.getInstance().removeConversation(conversation.username);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Get a strong reference to the activity
            final SettingQuestionsActivity activity = activityRef.get();
            // If the activity is gone, ready is still reset and notifications are still cleared
            // before returning.
            if (activity == null || activity.isFinishing()) {
                ConversationStore.getInstance().ready = false;
                ListenerHub.notificationClear();
                return;
            }
            // The dialog may be null, as clearHistory also allows, so it is checked before
            // closing.
            final DelayedProgressDialog progressDialog = activity.progressDialog;

            if (progressDialog != null) progressDialog.finishProgress();

            UiUtils.showToast(activity, "All done! :)", Toast.LENGTH_LONG);

            ConversationStore.getInstance().ready = false;
            ListenerHub.notificationClear();
        }
        @Override
        protected void onPreExecute() {
            // Get a strong reference to the activity
            final SettingQuestionsActivity activity = activityRef.get();
            // If the activity is already gone, the dialog is not shown and ready is not set.
            // doInBackground still runs, and onPostExecute still resets ready.
            if (activity == null || activity.isFinishing()) return;
            final DelayedProgressDialog progressDialog = activity.progressDialog;

            // The tag here is the task's own toString(), not the activity's.
            if (progressDialog != null) progressDialog.show(activity.getSupportFragmentManager(), toString());
            // ready is set to true on the main thread before doInBackground starts, and
            // onPostExecute sets it back to false.
            ConversationStore.getInstance().ready = true;
        }

    }

}
