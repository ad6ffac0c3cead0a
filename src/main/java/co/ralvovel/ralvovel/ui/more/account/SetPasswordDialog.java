/*
 * Shows a dialog in which the user types a new password twice, checks it on the device, and then
 * sends a hashed form of it to the server through UpdatePassword. onCreateDialog builds the
 * AlertDialog with null button handlers. onStart then binds the two inputs and replaces the
 * positive button's handler, so the dialog stays open until submitPassword has decided. The SET
 * button and the keyboard Done action both lead to submitPassword. If the server accepts, the
 * registered OnPasswordUpdatedListener is told and the dialog dismisses itself; if it refuses, the
 * error text appears in the status line.
 */
package co.ralvovel.ralvovel.ui.more.account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.ContactCache;
import app.cache.UiUtils;
import app.network.UpdatePassword;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

public class SetPasswordDialog extends DialogFragment {

    @Keep
    public SetPasswordDialog() {

    }

    /**
     * Implemented by the host screen to hear that the server accepted the new password.
     */
    public interface OnPasswordUpdatedListener {
        void onPasswordUpdated();
    }

    private EditText passwordInput;
    private EditText confirmInput;
    /**
     * Set through setCallback and may stay null; if it is null, a success only dismisses the
     * dialog.
     */
    private OnPasswordUpdatedListener callback;

    /**
     * Each call returns a new listener; onStart puts one on each of the two fields.
     */
    private TextView.OnEditorActionListener createEditorActionListener() {
        // edit action listener
        return (v, actionId, event) -> handleEditorAction(v, actionId, event);
    }

    /**
     * Only the Done IME action is consumed (it returns true). Other actions return false, so the
     * TextView keeps its default handling.
     */
    private boolean handleEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPassword();
            return true;
        }
        return false;
    }

    private void onConfirmClicked(View view) {
        submitPassword();
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // will survive configuration changes, won't be recreated with Activity
        this.setRetainInstance(true);

        // initialize AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root inflates the layout without attaching it anywhere; the builder places it
        // inside the dialog.
        builder.setView(inflater.inflate(R.layout.dialog_setting_set_password,
                null));

        // title shows the current user id
        String titleString = "Update Password: " + ContactCache.getInstance().getCurrentUserId();
        builder.setTitle(titleString);

        // With null listeners AlertDialog closes on any click; onStart later replaces the positive
        // handler so a failed check can keep the dialog open.
        builder.setPositiveButton(R.string.btnset, null);  // SET
        builder.setNegativeButton(R.string.cancel, null); // CANCEL

        return builder.create();
    }




    /**
     * Called when fields are filled in and userinput confirmed
     */
    public void submitPassword() {
        // Precondition: onStart has already bound passwordInput and confirmInput.
        String value1 = passwordInput.getText().toString();
        String value2 = confirmInput.getText().toString();

        TextView statusView = getDialog().findViewById(R.id.setpasswordstatus);
        // Hidden first, so a message from an earlier attempt does not stay up once a new check
        // begins.
        statusView.setVisibility(View.INVISIBLE);

        // check length
        if(value1.length() < 6 || value1.length() > 31){
            // Accepted lengths are 6 to 31 characters inclusive. For example, 5 or 32 characters
            // stop here, before the fields are compared.
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getActivity().getString(R.string.invalidpass));
            return;
        }

        // verify both field matches
        if(!value1.equals(value2)){
            // Reached only when the length is valid, so a short password shows the length message
            // even if the two fields also differ.
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getActivity().getString(R.string.mismatchpass));
            return;
        }


        // hide keyboard to see callback going on
        UiUtils.hideDialogKeyboard(getActivity(), getDialog());

        // all ok, proceed saving
        final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show(getActivity().getSupportFragmentManager(), toString());

        // remote validation and save in server
        String md5 = ContactCache.md5Sha256Hex(value1);
        // Only the value returned by ContactCache.md5Sha256Hex goes into the request, not the
        // typed text.
        UpdatePassword request = new UpdatePassword(md5);
        request.setListener(new UpdatePassword.PasswordCallback() {
            @Override
            public void onSuccess() {
                // The progress dialog is closed before the listener runs and before this dialog
                // dismisses.
                progressDialog.finishProgress();

                // notify the listener
                if(callback != null)
                    callback.onPasswordUpdated();

                dismiss();
            }

            @Override
            public void onError(String error) {
                // getDialog() is checked because the dialog may be gone by the time the error
                // arrives; otherwise it stays open for another try.
                progressDialog.finishProgress();
                // show status
                if(getDialog() != null){
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(error);
                }
            }
        });
        request.send();
    }

    public void setCallback(OnPasswordUpdatedListener callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UiUtils.setAdjustResize(getDialog());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the dialog starts, so the inputs are bound and the status is reset before
        // any submit can happen.
        TextView statusView = getDialog().findViewById(R.id.setpasswordstatus);
        statusView.setVisibility(View.INVISIBLE);

        // get the edit input control
        passwordInput = getDialog().findViewById(R.id.password1);
        confirmInput = getDialog().findViewById(R.id.password2);
        passwordInput.setOnEditorActionListener(createEditorActionListener());
        confirmInput.setOnEditorActionListener(createEditorActionListener());

        // Focus starts in the first field, so Done on the keyboard submits from either field.
        passwordInput.requestFocus();

        // handling confirm click
        // modify on confirm click button, so it won't go away before validation
        ((AlertDialog) getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> onConfirmClicked(v));

    }

}
