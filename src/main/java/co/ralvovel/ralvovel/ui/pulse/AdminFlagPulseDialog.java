/*
 * Shows a moderation dialog for one post or comment, identified by the "pid" and "cid" arguments,
 * with a radio group of actions. The positive button's handler is attached in onStart, so a click
 * runs submitFlag without closing the dialog. submitFlag maps the checked radio to a number and
 * sends a FlagPulseRequest. On success it dismisses and notifies the registered FlagListener; on
 * error it shows a toast and leaves the dialog open.
 */
package co.ralvovel.ralvovel.ui.pulse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.UiUtils;
import app.core.AppContext;
import app.network.FlagPulseRequest;

import co.ralvovel.ralvovel.R;

// An admin dialog for moderating posts and comments.
public class AdminFlagPulseDialog extends DialogFragment {

    /**
     * Callback for the host, fired only after the server request succeeds.
     */
    public interface FlagListener {
        void onFlagged();
    }

    protected FlagListener listener;

    /**
     * The fragment manager uses this public no-argument constructor to re-create the dialog, so
     * everything it needs must come from the arguments bundle ("pid" and/or "cid").
     */
    @Keep
    public AdminFlagPulseDialog() {}


    private void onConfirmClick(View view) {
        submitFlag();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        String pid = getArguments().getString("pid");
        String cid = getArguments().getString("cid");

        View layout = inflater.inflate(R.layout.dialog_admin_pulse, null, false);

        // The title prefers the comment id when one is present. Both buttons get null listeners
        // here; the real positive handler is attached in onStart.
        builder.setView(layout)
                .setTitle("Admin: " + (cid != null ? cid : pid))
                .setPositiveButton("Act", null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }


    public void submitFlag() {
        RadioGroup mRadioGroup = getDialog().findViewById(R.id.radioGroup);
        // Stays 0 when no radio is checked or the checked ID is none of the four handled cases,
        // and that 0 goes into the request unchanged.
        int flag = 0;
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.move:
                flag = 4; break;
            case R.id.mute36:
                flag = 2; break;
            case R.id.mutePost3:
                flag = 1; break;
            case R.id.pin:
                flag = 3; break;
        }

        String pid = getArguments().getString("pid");
        String cid = getArguments().getString("cid");
        FlagPulseRequest request = new FlagPulseRequest(pid,  cid, flag);
        request.setListener(new FlagPulseRequest.FlagPulseListener() {
            @Override
            public void onSuccess() {
                // dismissAllowingStateLoss is used because the response can arrive after the host
                // has saved its state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onFlagged();
                }
            }

            @Override
            public void onError(String message) {
                // The application context is used for the toast, and the dialog is not dismissed,
                // so the admin can pick again and retry.
                UiUtils.showToast(AppContext.context, message, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }


    public void setListener(FlagListener listener) {
        this.listener = listener;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Setting the listener on the Button itself, rather than through the builder, keeps
        // AlertDialog from closing on click; the dialog closes only in onSuccess.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> onConfirmClick(view));
        }
    }
}
