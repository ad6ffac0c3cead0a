/*
 * Builds the Pulse settings screen, which has an auto-subscribe switch, a spinner for how often
 * friends' Pulse posts notify, and buttons that reset subscriptions or unblock all users after a
 * confirmation dialog. onCreate points settings at UserPrefs.getInstance().cache before the setup
 * methods read it. Changing the frequency walks the friend id list one SubscriptionTask at a time,
 * each success starting the next request, and stores the new frequency only after the last one
 * succeeds. The shared progressDialog covers both that walk and the unblock request.
 */
package co.ralvovel.ralvovel.ui.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.R;

import app.cache.ContactCache;
import app.cache.UiUtils;

import app.messaging.Analytics;

import app.model.Tab;
import app.model.WorldMode;

import app.network.BlockUser;
import app.network.SubscriptionTask;

import app.settings.UserPrefs;

public class SettingPulseActivity extends BaseSettingsActivity {

    private void unblockAll() {
        // The progress dialog stays up until either callback calls finishProgress; both outcomes
        // end with a toast.
        progressDialog.show(getSupportFragmentManager(), this.toString());
        BlockUser block = new BlockUser("unblockAll", "");
        block.setListener(new BlockUser.BlockCallback() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                UiUtils.showToast(SettingPulseActivity.this, "Done", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String response) {
                progressDialog.finishProgress();
                UiUtils.showToast(SettingPulseActivity.this, response, Toast.LENGTH_SHORT);
            }
        });
        block.send();
    }

    private void onAutoSubscribeChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setEnableAutoSubscribe(buttonView.isChecked());
    }

    private void onResetConfirmed(DialogInterface dialog, int which) {
        // Writes the fixed value in t as the total subscription count and reports the reset
        // through Analytics.updateSubscription for Tab.ALL. The toast appears right away, without
        // waiting for any result.
        int t = 1951;
        UserPrefs.getInstance().setTotalSubscriptions(t);
        Analytics.updateSubscription("prodtest", "", Tab.ALL);
        UiUtils.showToast(this, "Done", Toast.LENGTH_SHORT);
    }

    private void onResetClicked(View view) {
        AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle("Are you sure?");
        dialog.setMessage("This will unsubscribe you from all Pulse & Tips & Ponder posts. Are you sure?");

        // A null listener makes Cancel simply close the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialogInterface, which) -> onResetConfirmed(dialogInterface, which));
        dialog.show();
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        unblockAll();
    }

    private void onClearClicked(View view) {
        AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setTitle("Are you sure?");
        dialog.setMessage("This will remove all blocked users for your Pulse, Tips & Ponder posts.");

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialogInterface, which) -> onClearConfirmed(dialogInterface, which));
        dialog.show();
    }

    /**
     * Getting the intent for this activity when invoked from outside
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SettingPulseActivity.class);
    }

    private AdapterView.OnItemSelectedListener createFrequencyListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Spinner spn = (Spinner) parent;

                // Only the pulse-friends spinner is handled. Comparing with the stored frequency
                // means a callback for the already stored position starts no requests. The old
                // frequency name is passed as the subscription to drop and the new one as the
                // subscription to add.
                if (spn.getId() == R.id.spinnerNotifyPulseFriends) {
                    int value = settings.getNotifyPulseFriendFrequency();
                    if (value != spn.getSelectedItemPosition()) {
                        String[] ids = ContactCache.getInstance().getFriendIds();
                        String msgOld = Analytics.frequencyName(settings.getNotifyPulseFriendFrequency()); //unsubscribe
                        String msgNew = Analytics.frequencyName(spn.getSelectedItemPosition());    //subscribe
                        sendFriendNotifications(msgOld, msgNew, spn.getSelectedItemPosition(), WorldMode.NewPulseFriends, 0, ids);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        };
    }

    private void setupAutoSubscribe() {
        SwitchCompat autoSubscribe = findViewById(R.id.switch_autosubscribe);
        autoSubscribe.setChecked(settings.isEnableAutoSubscribe());
        autoSubscribe.setOnCheckedChangeListener((b, isChecked) -> onAutoSubscribeChanged(b, isChecked));
        findViewById(R.id.btnReset).setOnClickListener((view) -> onResetClicked(view));
        findViewById(R.id.btnClear).setOnClickListener((view) -> onClearClicked(view));
    }

    private void setupFrequencySpinner() {
        // Setup the frequency spinner for pulse friends
        Spinner pulseFriendsFreq = (Spinner) findViewById(R.id.spinnerNotifyPulseFriends);

        // Positions 0 to 3 are the frequency values stored in settings and passed to
        // Analytics.frequencyName.
        String[] freq = new String[]{"Never", "Sometimes", "Often", "Always"};
        ArrayAdapter<String> adapterPulseFriendsFreqAdapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, freq);
        pulseFriendsFreq.setAdapter(adapterPulseFriendsFreqAdapter);

        // Setup initial values
        pulseFriendsFreq.setSelection(settings.getNotifyPulseFriendFrequency());

        pulseFriendsFreq.setOnItemSelectedListener(createFrequencyListener());
    }

    private void sendFriendNotifications(String msgOld, String msgNew, int frequency, WorldMode mode, int index, String[] ids) {
        // Walks ids recursively: index 0 opens the progress dialog, each successful task calls
        // back with index + 1, and reaching ids.length closes the dialog and stores the frequency.
        // With two ids the calls run for indexes 0, 1 and 2, and only the third stores anything.
        // An empty array goes straight from showing to finishing.
        if (index == 0) {
            progressDialog.show(getSupportFragmentManager(), this.toString());
        }

        if (index == ids.length) {
            progressDialog.finishProgress();

            // Update new sub
            UserPrefs.getInstance().cache.setNotifyPulseFriendFrequency(frequency);
            UiUtils.showToast(getApplicationContext(), "Updated", Toast.LENGTH_SHORT);
            return;
        }

        // Each subscription name joins PulseProd, the friend id and the frequency name with ~
        // separators.
        String prefix = "PulseProd~" + ids[index] + "~";
        String prevSub = prefix + msgOld;
        String newSub = prefix + msgNew;

        SubscriptionTask sub = new SubscriptionTask(prevSub, newSub, frequency, mode);
        sub.setCallback(new SubscriptionTask.SubscriptionListener() {
            @Override
            public void onDone() {
                sendFriendNotifications(msgOld, msgNew, frequency, mode, index + 1, ids);
            }

            @Override
            public void onError(String s) {
                // An error stops the walk, so later friends are not sent and the stored frequency
                // keeps its old value, while the spinner still shows the new choice.
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), s, Toast.LENGTH_SHORT);
            }
        });
        sub.send();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pulse);

        // settings must point at the cache before the setup methods read from it.
        settings = UserPrefs.getInstance().cache;
        setupFrequencySpinner();
        setupAutoSubscribe();
    }
}
