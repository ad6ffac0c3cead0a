/*
 * Shows the premium upgrade dialog. onCreateDialog builds an alert with a custom layout and three
 * buttons that have no handlers yet, and onStart then sets the click listeners on the buttons
 * themselves. Upgrade shows progress and starts a subscription product query, the help icon opens
 * the tutorial, and Close dismisses the dialog and may prompt the user to secure the account.
 * reportFailure and reportSuccess move the outcome onto the UI thread. Success ends the progress
 * and runs onStart again, so the text and Upgrade button follow the paid-user flag.
 */
package co.ralvovel.ralvovel.ui.more.subscriber;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.billing.BillingManager;
import app.billing.PremiumBillingManager;
import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.core.AppContext;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;

public class PremiumDialog extends DialogFragment {
    /**
     * Stays null until Upgrade is first pressed, which is why every finish path checks it for
     * null.
     */
    private DelayedProgressDialog progressDialog;

    @Keep
    public PremiumDialog() {}

    private void subscribe() {
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            progressDialog = new DelayedProgressDialog();
            // The fragment's own toString() is used as the transaction tag for the progress
            // dialog.
            progressDialog.show(activity.getSupportFragmentManager(), toString());

            // A new billing manager is created on each click, and no reference to it is kept here.
            new PremiumBillingManager(activity,
                BillingManager.ProductType.PremiumSubscription)
            .querySkuDetails();
        }
        catch (Exception e) {
            // Any exception while starting the purchase ends the progress with a generic toast.
            onUpgradeFailed("Something failed");
        }
    }

    /**
     * Has the shape of a dialog click listener with the activity added in front. The dialog and
     * the button index are ignored, and the account settings screen opens with its prompt flag set
     * to true.
     */
    private static void openAccountSettings(Activity activity,
                                            DialogInterface dialog,
                                            int which) {
        activity.startActivity(SettingAccountActivity.createIntentWithPrompt(activity, true));
    }

    private void onSubscribeClicked(View v) { subscribe(); }
    private void onSecureAccountClicked(View v) { showSecureAccountPrompt(); }
    private void onTutorialClicked(View v) { openTutorial(); }

    /**
     * Uses the app-wide context rather than this fragment's activity to show the toast.
     */
    private void onUpgradeFailed(String msg) {
        if (progressDialog != null) progressDialog.finishProgress();

        UiUtils.showToast(AppContext.context, msg, Toast.LENGTH_LONG);
    }

    private void onUpgradeSucceeded() {
        if (progressDialog != null) progressDialog.finishProgress();

        UiUtils.showToast(AppContext.context, "Success!", Toast.LENGTH_LONG);
        // Calls onStart directly, super.onStart included, to redo the button setup. A user now
        // marked as paid gets the already-upgraded text and a disabled Upgrade button.
        onStart();
    }

    private void showSecureAccountPrompt() {
        if (progressDialog != null) progressDialog.finishProgress();
        // onStart replaced the Close button's handler, so the dialog has to dismiss itself here.
        dismiss();

        // Prompt to secure the account when no password is set.
        if (UserPrefs.getInstance().cache.isPaidUser() &&
            UserPrefs.getInstance().cache.getPassword().isEmpty()) {

            // The activity is captured for the lambda, so the settings screen is started from the
            // activity and not from the dismissed fragment.
            Activity activity = getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("Secure Your Account");
            dialog.setMessage("Your username is not locked with a password so it cannot be recovered when you are logged out. Consider protecting your account with a password.");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sure",
                (dialog1, which) -> openAccountSettings(activity, dialog1, which));
            // A null listener means "No" only closes the alert.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No",
                (DialogInterface.OnClickListener) null);
            dialog.show();
        }
    }

    private void openTutorial() {
        startActivity(PremiumTutorial.createIntent(getActivity()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder
            .setView(inflater.inflate(R.layout.dialog_premium_upgrade, null))
            .setPositiveButton("Upgrade", null)  // Click handling is set in onStart().
            .setNeutralButton("I", null) // Help button, shown as an icon in onStart().
            .setNegativeButton(R.string.close, null);

        return builder.create();
    }

    public void reportFailure(String msg) {
        // Billing results can arrive off the main thread, so the UI work is posted to the
        // activity's UI thread.
        getActivity().runOnUiThread(() -> onUpgradeFailed(msg));
    }

    public void reportSuccess() {
        getActivity().runOnUiThread(this::onUpgradeSucceeded);
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        // getDialog() returns null when the fragment isn't shown as a dialog; in that case no
        // buttons exist to set up.
        if (d != null) {
            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.ic_faq);
            // setCompoundDrawables draws nothing without bounds, so the icon is given a 20dp
            // square.
            img.setBounds(0, 0, MediaCache2.dpToPx(getResources(),20), MediaCache2.dpToPx(getResources(),20));

            d.getButton(AlertDialog.BUTTON_NEUTRAL).setCompoundDrawables(img, null, null, null);
            // The "I" label is cleared, leaving only the icon on the help button.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setText("");

            TextView txt = (TextView) d.findViewById(R.id.upgradeDetail);
            // Paid users get the already-upgraded text and a disabled Upgrade button. Everyone
            // else gets the upgrade text and the subscribe handler.
            if (UserPrefs.getInstance().cache.isPaidUser()) {
                txt.setText(R.string.upgradeDetailAlready);
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            else {
                txt.setText(R.string.upgradeDetail);
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onSubscribeClicked);
            }

            d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::onSecureAccountClicked);
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this::onTutorialClicked);
        }
    }
}
