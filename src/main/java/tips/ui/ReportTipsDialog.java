/*
 * Report dialog for tips: it shows the report layout with Report and Cancel buttons and keeps the
 * feedback field's visibility in step with the radio buttons. getReportReason turns the checked
 * radio button into the reason string that the base dialog asks for.
 */
package tips.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

public class ReportTipsDialog extends ReportBaseDialog {
    /**
     * Runs for the Inappropriate button; like the other three handlers, it only refreshes the
     * feedback field's visibility.
     */
    private void onSubmitClicked(View view){
        updateInputVisibility();
    }

    private void onDuplicateChecked(View view) {
        updateInputVisibility();
    }

    private void onSpamChecked(View view) {
        updateInputVisibility();
    }

    private void onOthersChecked(View view) {
        updateInputVisibility();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_report_tips, null))
                .setTitle("")
                .setPositiveButton("Report", null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    protected String getReportReason() {
        // The buttons are tested in a fixed order and the first checked one wins, so the reason
        // stays empty when none is checked.
        boolean inappropriateSelected = ((RadioButton) getDialog().findViewById(R.id.radInappropriate)).isChecked();
        boolean duplicateSelected = ((RadioButton) getDialog().findViewById(R.id.radDuplicate)).isChecked();
        boolean spamSelected = ((RadioButton) getDialog().findViewById(R.id.radSpam)).isChecked();
        boolean othersSelected = ((RadioButton) getDialog().findViewById(R.id.others)).isChecked();
        String reportReason = "";
        // Read and trimmed before the choice is known, but used only for Others.
        String txtInput = ((EditText) getDialog().findViewById(R.id.feedback)).getText().toString().trim();

        if (inappropriateSelected) {
            reportReason = "Inappropriate";
        } else if (duplicateSelected) {
            reportReason = "Duplicate";
        } else if (spamSelected) {
            reportReason = "Spam";
        } else if (othersSelected) {
            // A typed reason replaces Others, e.g. "  off topic " becomes "off topic", while blank
            // or spaces-only input falls back to "Others".
            reportReason = txtInput.length() > 0 ? txtInput : "Others";
        }

        return reportReason;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment shows no dialog, so the listeners are set only when
        // one exists.
        AlertDialog dialog = (AlertDialog) getDialog();
        // The click handlers and the initial visibility are applied on every start. INVISIBLE
        // hides the feedback field, unless Others is checked, but keeps its layout space until a
        // radio click refreshes it.
        if (dialog != null) {
            getDialog().findViewById(R.id.radInappropriate).setOnClickListener(v -> onSubmitClicked(v));
            getDialog().findViewById(R.id.radDuplicate).setOnClickListener(v -> onDuplicateChecked(v));
            getDialog().findViewById(R.id.radSpam).setOnClickListener(v -> onSpamChecked(v));
            getDialog().findViewById(R.id.others).setOnClickListener(v -> onOthersChecked(v));
            showFeedbackIfOthersChecked();
        }
    }
}
