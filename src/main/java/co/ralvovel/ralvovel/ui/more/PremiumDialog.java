package co.ralvovel.ralvovel.ui.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.cache.UiUtils;

import app.billing.BillingManager;
import app.billing.PremiumBillingManager;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;

import app.core.AppContext;

import app.settings.UserPrefs;

/**
 * Dialog offering the premium subscription. Button handlers are not set through the builder; onStart
 * attaches them to the built dialog's buttons instead.
 */
public class PremiumDialog extends DialogFragment {

    @Keep
    public PremiumDialog() {
        super();
        // default constructor
    }
    private DelayedProgressDialog progressDialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_premium_upgrade, null))
                // Add action buttons
                .setPositiveButton("Upgrade", null)
                .setNegativeButton(R.string.close, null);
        return builder.create();
    }

    /**
     * The progress dialog is kept in a field so that showError, handleSuccess and
     * showSecureAccountPrompt can cancel it later. Any exception here, including a failed cast of
     * the host, goes to showError with a generic message.
     */
    private void startPremiumPurchase() {
        try {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            progressDialog = new DelayedProgressDialog();
            progressDialog.show(activity.getSupportFragmentManager(), toString());
            PremiumBillingManager purchaseManger = new PremiumBillingManager(activity, BillingManager.ProductType.PremiumSubscription);
            purchaseManger.querySkuDetails();
        } catch (Exception ex) {
            showError("Something failed");
        }
    }

    private void onUpgradeClick(View view) {
        startPremiumPurchase();
    }

    private static void openAccountSettings(Activity activity, DialogInterface dialog, int which) {
        activity.startActivity(SettingAccountActivity.createIntentWithPrompt(activity, true));
    }

    private void onSkipClick(View view) {
        // Let the user know they should secure their account
        showSecureAccountPrompt();
    }

    /**
     * progressDialog stays null until a purchase has started, so every cancel is guarded.
     */
    private void showError(String msg) {
        if(progressDialog != null) {
            progressDialog.finishProgress();
        }
        UiUtils.showToast(AppContext.context, msg, Toast.LENGTH_LONG);

    }

    private void handleSuccess() {
        if(progressDialog != null) {
            progressDialog.finishProgress();
        }
        UiUtils.showToast(AppContext.context, "Success!", Toast.LENGTH_LONG);
        onStart();
    }

    /**
     * The prompt appears only for a premium account whose password is empty. Everyone else just
     * gets the progress dialog cancelled and dismiss called.
     */
    private void showSecureAccountPrompt() {
        if(progressDialog != null) {
            progressDialog.finishProgress();
        }
        dismiss();
        // premium account without a password: suggest protecting it
        if(UserPrefs.getInstance().cache.isPaidUser() && UserPrefs.getInstance().cache.getPassword().isEmpty()) {
            Activity activity = getActivity();
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("Secure Your Account");
            dialog.setMessage("Your username is not locked with a password so it cannot be recovered when you are logged out. Consider protecting your account with a password.");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sure", (d, w) -> openAccountSettings(activity, d, w));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No", (DialogInterface.OnClickListener) null);
            dialog.show();

        }
    }

    /**
     * Work is posted with runOnUiThread before it touches the progress dialog or shows a toast.
     */
    public void onPurchaseFailed(String failReason) {
        getActivity().runOnUiThread(() -> showError(failReason));
    }


    public void notifySuccess() {
        getActivity().runOnUiThread(() -> handleSuccess());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Nothing is configured while this returns null.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            TextView details = alertDialog.findViewById(R.id.upgradeDetail);
            if(UserPrefs.getInstance().cache.isPaidUser()) {
                details.setText(R.string.upgradeDetailAlready);
                // Already premium: the upgrade button stays visible but is disabled and gets no
                // new handler.
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
            } else {
                details.setText(R.string.upgradeDetail);
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(true);
                // A listener set directly on the button replaces the builder's default click
                // handling.
                positiveButton.setOnClickListener(v -> onUpgradeClick(v));
            }
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Close is rerouted the same way, so it runs onSkipClick on every click.
            negativeButton.setOnClickListener(v -> onSkipClick(v));
        }
    }
}
