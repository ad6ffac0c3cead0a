/*
 * A report dialog in which the user picks a reason with radio buttons, one of which, Others,
 * allows free text. onStart attaches the radio listeners and sets the feedback field's visibility
 * once the dialog exists, and getReportReason turns the checked button into the reason string for
 * the base class.
 */
package app.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

public class ReportUserDialog extends ReportBaseDialog {
    /**
     * Bound to the Sexual radio button; like the four handlers below, it only refreshes the
     * feedback field's visibility for the new choice.
     */
    private void onSubmitClicked(View view) {
        updateInputVisibility();
    }

    private void onSolicitClicked(View view) {
        updateInputVisibility();
    }

    private void onIllegalClicked(View view) {
        updateInputVisibility();
    }

    private void onSpamClicked(View view) {
        updateInputVisibility();
    }

    private void onOthersClicked(View view) {
        updateInputVisibility();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is used because the dialog has no container view yet; the builder attaches
        // the inflated layout itself.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_report_user, null))
                .setTitle("")
                .setPositiveButton("Report", null)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    protected String getReportReason()
    {
        boolean isSexuallyExplicit = ((RadioButton) getDialog().findViewById(R.id.radSexual)).isChecked();
        boolean isSolicitationBody = ((RadioButton) getDialog().findViewById(R.id.radSolicit)).isChecked();
        boolean isIllegal = ((RadioButton) getDialog().findViewById(R.id.radIllegal)).isChecked();
        boolean isSpam = ((RadioButton) getDialog().findViewById(R.id.radSpam)).isChecked();
        boolean isOthers = ((RadioButton) getDialog().findViewById(R.id.others)).isChecked();
        String msg = ((EditText) getDialog().findViewById(R.id.feedback)).getText().toString().trim();
        String reason;

        // Checked in a fixed order, so the first checked button wins; with no button checked the
        // reason is empty.
        if(isSexuallyExplicit) reason = "Sexual";
        else if(isSolicitationBody) reason = "Solicit";
        else if(isIllegal) reason = "Illegal";
        else if(isSpam) reason = "Spam";
        else if(isOthers) {
            // Others with trimmed text "  fake  " gives "fake"; with only blanks it gives
            // "Others".
            if(msg.length() > 0) reason = msg;
            else reason = "Others";
        }
        else reason = "";

        return reason;
    }

    @Override
    public void onStart() {
        // DialogFragment shows the dialog in super.onStart, so the dialog's views can be found
        // only after this call.
        super.onStart();
        AlertDialog alertDialog = (AlertDialog)getDialog();
        if(alertDialog != null) {
            getDialog().findViewById(R.id.radSexual).setOnClickListener(this::onSubmitClicked);
            getDialog().findViewById(R.id.radSolicit).setOnClickListener(this::onSolicitClicked);
            getDialog().findViewById(R.id.radIllegal).setOnClickListener(this::onIllegalClicked);
            getDialog().findViewById(R.id.radSpam).setOnClickListener(this::onSpamClicked);
            getDialog().findViewById(R.id.others).setOnClickListener(this::onOthersClicked);
            // The feedback field is hidden on each start unless Others is checked, until
            // updateInputVisibility changes it. INVISIBLE keeps its layout space.
            showFeedbackIfOthersChecked();
        }
    }
}
