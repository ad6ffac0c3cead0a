/*
 * A report dialog for a ponder post with four radio choices and a free-text feedback field.
 * getReportReason turns the checked choice into the reason text. onStart attaches the click
 * listeners to the shown dialog's views, and each radio click calls the base updateInputVisibility
 * to refresh whether the feedback field is visible.
 */
package ponder.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

public class ReportPonderDialog extends ReportBaseDialog {

	/**
	 * All four radio handlers do the same thing; they differ only in which button they are
	 * attached to.
	 */
	private void onSubmitClicked(View view) {
		updateInputVisibility();
	}

	private void onDuplicateClicked(View view) {
		updateInputVisibility();
	}

	private void onSpamClicked(View view) {
		updateInputVisibility();
	}

	private void onOthersClicked(View view) {
		updateInputVisibility();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The layout is inflated without a parent because the dialog supplies its own container.
		// The Report button has no listener here.
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_report_ponder, null))
				.setTitle("")
				.setPositiveButton("Report", null)
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@Override
	protected String getReportReason() {
		// The first checked choice wins, in the order Inappropriate, Duplicate, Spam, Others. For
		// Others, trimmed feedback such as "  off topic " becomes "off topic", and empty feedback
		// gives "Others". With nothing checked the result is "".
		boolean inappropriate = ((RadioButton)getDialog().findViewById(R.id.radInappropriate)).isChecked() ;
		boolean duplicate = ((RadioButton)getDialog().findViewById(R.id.radDuplicate)).isChecked();
		boolean spam = ((RadioButton)getDialog().findViewById(R.id.radSpam)).isChecked();
		boolean others = ((RadioButton)getDialog().findViewById(R.id.others)).isChecked();
		String message = ((EditText)getDialog().findViewById(R.id.feedback)).getText().toString().trim();

		String reportText = "";
		if (inappropriate)
			reportText = "Inappropriate" ;
		else if (duplicate)
			reportText = "Duplicate" ;
		else if (spam)
			reportText = "Spam" ;
		else if (others) {
			if(message.length() > 0)
				reportText = message ;
			else
				reportText = "Others" ;
		}

		return reportText;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listeners are attached here, on the dialog's views. The feedback field starts hidden,
		// unless Others is checked, until a radio click updates it.
		AlertDialog dialogFeedback = (AlertDialog) getDialog();
		// getDialog() can return null, so the listeners are attached only when a dialog exists.
		if (dialogFeedback != null) {
			dialogFeedback.findViewById(R.id.radInappropriate).setOnClickListener(this::onSubmitClicked);
			dialogFeedback.findViewById(R.id.radDuplicate).setOnClickListener(this::onDuplicateClicked);
			dialogFeedback.findViewById(R.id.radSpam).setOnClickListener(this::onSpamClicked);
			dialogFeedback.findViewById(R.id.others).setOnClickListener(this::onOthersClicked);
			showFeedbackIfOthersChecked();
		}
	}
}
