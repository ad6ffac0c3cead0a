/*
 * A report dialog for posts built on ReportBaseDialog. onCreateDialog inflates the option layout,
 * onStart wires the options once the dialog's views exist, and getReportReason turns the checked
 * option into the text sent with the report.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

/**
 * Report dialog for a Pulse post: the reason is the checked option's text, or the typed feedback
 * under Others.
 */
public class ReportPulseDialog extends ReportBaseDialog {

    public void setCallback(ReportCallback callback) {
        setReportCallback(callback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_report_pulse, null))
                .setTitle("Report Post")
                .setPositiveButton("Report", null)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    protected String getReportReason() {
        // The three fixed options are tested in order and the first checked one gives its label,
        // e.g. a checked spam button returns its own text.
        int[] options = {R.id.radInappropriate, R.id.radBullying, R.id.radSpam};
        for (int id : options) {
            RadioButton option = getDialog().findViewById(id);
            if (option.isChecked())
                return option.getText().toString();
        }
        if (((RadioButton) getDialog().findViewById(R.id.others)).isChecked()) {
            String message = ((EditText) getDialog().findViewById(R.id.feedback)).getText().toString().trim();
            // Others returns the trimmed feedback, falling back to the word Others when the field
            // is blank; with no option checked the reason is an empty string.
            return message.length() > 0 ? message : "Others";
        }
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views exist only once the dialog is shown, so the listeners are attached here rather
        // than in onCreateDialog.
        if (getDialog() != null) {
            for (int id : new int[]{R.id.radInappropriate, R.id.radBullying, R.id.radSpam, R.id.others})
                getDialog().findViewById(id).setOnClickListener(v -> updateInputVisibility());
            showFeedbackIfOthersChecked();
        }
    }
}
