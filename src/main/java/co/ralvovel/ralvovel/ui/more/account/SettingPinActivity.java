/*
 * PIN entry screen with two modes, chosen by the "changePin" extra: checking a typed PIN against
 * the stored one, or picking a new PIN to save. Four TextViews hold the digits, with "_" marking
 * an empty box. numClicked fills or clears them through getNextEmptyPinBox and
 * getLastFilledPinBox, and once the fourth box holds a digit, checkEnteredPin runs. In check mode
 * a match returns RESULT_OK; a miss shakes the boxes and counts a failure, and the 13th miss
 * offers to delete conversations and clear the PIN. In change mode, SET stores the PIN and REMOVE
 * clears it; both return RESULT_OK, while back returns RESULT_CANCELED.
 */
package co.ralvovel.ralvovel.ui.more.account;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.data.Conversation;
import app.data.Result;
import app.model.FeedFilter;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import java.util.ArrayList;

public class SettingPinActivity extends RalvoVelBaseActivity {
    /**
     * Counts wrong PINs in check mode; it goes back to 0 each time the skip dialog appears.
     */
    private int failedAttempts = 0;
    private TextView pinBox1;
    private TextView pinBox2;
    private TextView pinBox3;
    private TextView pinBox4;
    /**
     * true means change mode, taken from the intent in onCreate.
     */
    private boolean changingPin;

    private void deleteAllConversations() {
        // load conversations
        Result result = new Result();
        // The three lookups may find the same conversation.
        ArrayList<Conversation> faces = ConversationStore.getInstance().getConversationsByType(ChatText.messageTypesFor(FeedFilter.All));
        ArrayList<Conversation> sent = ConversationStore.getInstance().searchSentConversations(result);
        ArrayList<Conversation> pulls = ConversationStore.getInstance().searchPulledConversations(result);

        // ids is not deduplicated, so an id found by more than one lookup is passed to
        // removeConversation more than once. The ids are collected first and removed afterwards,
        // so no list changes while it is being walked.
        ArrayList<String> ids = new ArrayList<>();
        for (Conversation c : faces) {
            ids.add(c.username);
        }

        for (Conversation c : sent) {
            ids.add(c.username);
        }

        for (Conversation c : pulls) {
            ids.add(c.username);
        }

        // delete all convs
        for (String id : ids) {
            ConversationStore.getInstance().removeConversation(id);
        }

        // Notifications are cleared as well, so none is left pointing at a deleted conversation.
        NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    private void showInvalidPinDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Delete Everything?");
        dialog.setMessage("You've failed to enter the correct Passcode too many time. Would you like to keep trying or skip this Passcode? If you skip this Passcode, all your existing conversations will be deleted.");
        // Keep-Trying has no handler; it only closes the dialog, and the counter has already gone
        // back to 0.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Keep-Trying", (DialogInterface.OnClickListener) null);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Skip & Delete", (dialog1, which) -> onSkipAndDelete(dialog1, which));
        dialog.show();
    }

    /**
     * Set once and never cleared, because the activity finishes straight after the delete.
     */
    private boolean deleteInProgress = false;

    private void onSkipAndDelete(DialogInterface dialog, int which) {
        // ignore if a delete is already running
        if (deleteInProgress)
            return;

        deleteInProgress = true;

        // ok, perform delete here
        deleteAllConversations();

        // then clear the stored pin
        UserPrefs.getInstance().cache.setPin("");

        // set result and close
        Intent intent = null;
        // An empty stored PIN is read as no PIN, both by bindPinViews and by the account screen's
        // labels.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onRemovePinClicked(View view) {
        // remove the LAUNCH pin
        UserPrefs.getInstance().cache.setPin("");

        // set result and close
        Intent intent = null;
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onSetPinClicked(View view) {
        // save entered pin
        String pin = getEnteredPin();
        // Saves the four box texts joined together; SET is enabled only after the fourth box holds
        // a digit.
        UserPrefs.getInstance().cache.setPin(pin);

        // set result and close
        Intent intent = null;
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    public static Intent createIntent(Context context, boolean changePin){
        Intent intent = new Intent(context, SettingPinActivity.class);
        intent.putExtra("changePin", changePin);
        return intent;
    }

    private void checkEnteredPin() {
        // In change mode nothing is compared; a full entry only enables SET.
        if (changingPin) {
            // enable SET button
            findViewById(R.id.setPin).setEnabled(true);
        } else {
            // not changing pin, only validate for a match
            if (getEnteredPin().equals(UserPrefs.getInstance().cache.getPin())) {
                // A match returns OK to the caller and closes the screen.
                Intent intent = null;
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                ((TextView) findViewById(R.id.pinTitle)).setText(R.string.pinTitleInvalid);

                pinBox1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                pinBox2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                pinBox3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                pinBox4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));

                // With all four boxes full, getNextEmptyPinBox resets each one to "_"; its return
                // value is unused here.
                getNextEmptyPinBox(); // clear boxes

                // increment the failure attemps
                failedAttempts++;
                // The test is strictly greater than 12, so the dialog appears on the 13th miss and
                // counting starts over.
                if (failedAttempts > 12) {
                    failedAttempts = 0;
                    showInvalidPinDialog();
                }
            }
        }
    }


    /**
     * Returns the first box still showing "_". If all four are full, it clears them and recurses
     * once, returning pinBox1, so a fifth digit starts a new entry.
     */
    private TextView getNextEmptyPinBox(){
        if (pinBox1.getText().equals("_")) {
            return pinBox1;
        } else if (pinBox2.getText().equals("_")) {
            return pinBox2;
        } else if (pinBox3.getText().equals("_")) {
            return pinBox3;
        } else if (pinBox4.getText().equals("_")) {
            return pinBox4;
        } else {
            // already full, clear the boxes
            pinBox1.setText("_");
            pinBox2.setText("_");
            pinBox3.setText("_");
            pinBox4.setText("_");

            return getNextEmptyPinBox();
        }
    }

    /**
     * Returns the box the delete key should clear: the one before the first empty box, or pinBox4
     * when all are full. Example: "1","2","_","_" gives pinBox2. With every box empty it returns
     * pinBox1, and delete just writes "_" again.
     */
    private TextView getLastFilledPinBox(){
        if (pinBox1.getText().equals("_")) {
            return pinBox1;
        } else if (pinBox2.getText().equals("_")) {
            return pinBox1;
        } else if (pinBox3.getText().equals("_")) {
            return pinBox2;
        } else if (pinBox4.getText().equals("_")) {
            return pinBox3;
        } else {
            // fully filled
            return pinBox4;
        }
    }

    /**
     * Empty boxes add "_" to the string, so a partial entry such as "12__" is never a four-digit
     * PIN.
     */
    private String getEnteredPin(){
        return  pinBox1.getText().toString() +
                pinBox2.getText().toString() +
                pinBox3.getText().toString() +
                pinBox4.getText().toString();
    }

    private void addDigit(String digit){
        getNextEmptyPinBox().setText(digit);
    }

    private void setLastDigit(String digit){
        getLastFilledPinBox().setText(digit);
    }

    private void bindPinViews(){
        pinBox1 = (TextView) findViewById(R.id.pin1);
        pinBox2 = (TextView) findViewById(R.id.pin2);
        pinBox3 = (TextView) findViewById(R.id.pin3);
        pinBox4 = (TextView) findViewById(R.id.pin4);

        // set the REMOVE button
        findViewById(R.id.removePin).setEnabled(!UserPrefs.getInstance().cache.getPin().isEmpty());
        // REMOVE and SET are visible only in change mode; REMOVE is also disabled when no PIN is
        // stored.
        findViewById(R.id.removePin).setVisibility(this.changingPin ? View.VISIBLE: View.INVISIBLE);
        findViewById(R.id.removePin).setOnClickListener(this::onRemovePinClicked);

        // SET starts disabled and is enabled only by checkEnteredPin after a full entry.
        findViewById(R.id.setPin).setEnabled(false);
        findViewById(R.id.setPin).setVisibility(this.changingPin ? View.VISIBLE: View.INVISIBLE);
        findViewById(R.id.setPin).setOnClickListener(this::onSetPinClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account_pin);

        // Without the extra, the screen runs in check mode.
        changingPin = getIntent().getBooleanExtra("changePin", false);

        // bind all the pin views
        bindPinViews();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Each key press disables SET and resets the title afterwards, so SET is enabled only while
     * four digits are in place.
     */
    public void numClicked(View view){
        switch (view.getId()){
            case R.id.num1:
                addDigit("1");
                break;
            case R.id.num2:
                addDigit("2");
                break;
            case R.id.num3:
                addDigit("3");
                break;
            case R.id.num4:
                addDigit("4");
                break;
            case R.id.num5:
                addDigit("5");
                break;
            case R.id.num6:
                addDigit("6");
                break;
            case R.id.num7:
                addDigit("7");
                break;
            case R.id.num8:
                addDigit("8");
                break;
            case R.id.num9:
                addDigit("9");
                break;
            case R.id.num0:
                addDigit("0");
                break;
            case R.id.delete:
                // Delete writes "_" into the last filled box.
                setLastDigit("_");
                break;
        }

        // disable SET button again
        findViewById(R.id.setPin).setEnabled(false);

        ((TextView) findViewById(R.id.pinTitle)).setText(R.string.pinTitleEnter);
        // Runs only when the last box holds a digit. Deleting from a full entry empties pinBox4
        // first, so no check runs.
        if(!pinBox4.getText().toString().equals("_"))
            checkEnteredPin();
    }


    @Override
    public void onBackPressed(){
        // A cancelled result tells the caller that nothing changed; the account screen then leaves
        // its labels alone.
        Intent intent = null;
        setResult(RESULT_CANCELED, intent);
        finish();
    }

}
