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

import util.ToastHelper;

import billing.Billing;
import billing.PurchaseFlow;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;

import core.AppGlobals;

import settings.AccountSettings;

/**
 * Dialog offering the premium subscription. Button handlers are not set through the builder; o1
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
        AlertDialog.Builder builder = new AlertDialog.Builder(J());
        // Get the layout inflater
        LayoutInflater inflater = J().getLayoutInflater();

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
     * the host, only shows a generic toast.
     */
    private void startPremiumPurchase() {
        try {
            AppCompatActivity activity = (AppCompatActivity)J();
            progressDialog = new DelayedProgressDialog();
            progressDialog.show(activity.getSupportFragmentManager(), toString());
            PurchaseFlow purchaseManger = new PurchaseFlow(activity, Billing.Product.PremiumSubscription);
            purchaseManger.start();
        } catch (Exception ex) {
            ToastHelper.show(AppGlobals.context, "Something failed", Toast.LENGTH_LONG);
        }
    }

    private void onUpgradeClick(View view) {
        startPremiumPurchase();
    }

    private static void openAccountSettings(Activity activity, DialogInterface dialog, int which) {
        activity.startActivity(SettingAccountActivity.createIntent(activity, true));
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
            progressDialog.cancel();
        }
        ToastHelper.show(AppGlobals.context, msg, Toast.LENGTH_LONG);

    }

    private void handleSuccess() {
        if(progressDialog != null) {
            progressDialog.cancel();
        }
        ToastHelper.show(AppGlobals.context, "Success!", Toast.LENGTH_LONG);
        o1();
    }

    /**
     * The prompt appears only for a premium account whose password is empty. Everyone else just
     * gets the progress dialog cancelled and t2 called.
     */
    private void showSecureAccountPrompt() {
        if(progressDialog != null) {
            progressDialog.cancel();
        }
        t2();
        // premium account without a password: suggest protecting it
        if(AccountSettings.getInstance().account.isPremium() && AccountSettings.getInstance().account.getPassword().isEmpty()) {
            Activity activity = J();
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle("Secure Your Account");
            dialog.setMessage("Your username is not locked with a password so it cannot be recovered when you are logged out. Consider protecting your account with a password.");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sure", (d, w) -> openAccountSettings(activity, d, w));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No", null);
            dialog.show();

        }
    }

    /**
     * Work is posted with runOnUiThread before it touches the progress dialog or shows a toast.
     */
    public void onPurchaseFailed(String failReason) {
        J().runOnUiThread(() -> showError(failReason));
    }


    public void notifySuccess() {
        J().runOnUiThread(() -> handleSuccess());
    }

    @Override
    public void o1() {
        super.o1();

        // Nothing is configured while this returns null.
        AlertDialog alertDialog = (AlertDialog) w2();
        if (alertDialog != null) {
            TextView details = alertDialog.findViewById(R.id.upgradeDetail);
            if(AccountSettings.getInstance().account.isPremium()) {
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
