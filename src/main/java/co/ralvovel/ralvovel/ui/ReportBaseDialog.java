/*
 * Base for report dialogs built as an AlertDialog with an "others" radio button and a free-text
 * feedback field. onStart disables the OK button and takes over its clicks, so a tap runs
 * submitReport. submitReport passes the subclass's getReportReason to the optional callback and
 * dismisses. updateInputVisibility re-enables the buttons and shows the text field with the
 * keyboard only while "others" is checked.
 */
package co.ralvovel.ralvovel.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

public abstract class ReportBaseDialog extends DialogFragment {

    /**
     * Optional; submitReport skips it when null.
     */
    protected ReportCallback reportCallback;

    // mandatory empty constructor
    @Keep
    public ReportBaseDialog() {}

    private void onSubmitClicked(View v) {
        submitReport();
    }

    /**
     * Requires the dialog to be an AlertDialog with a positive button; the neutral button may be
     * absent. Hiding uses INVISIBLE, so the field keeps its space.
     */
    protected void updateInputVisibility() {
        // enable ok/skip button always
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutralButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        positiveButton.setEnabled(true);
        if(neutralButton != null) neutralButton.setEnabled(true);

        //toggle input field
        EditText feedbackInput = getDialog().findViewById(R.id.feedback);
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        RadioButton others = getDialog().findViewById(R.id.others);
        if (others.isChecked()) {
            feedbackInput.setVisibility(View.VISIBLE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it open.
            keyboard.showSoftInput(feedbackInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            feedbackInput.setVisibility(View.INVISIBLE);
            keyboard.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
        }
    }

    /**
     * On a start, shows the free-text field only while "others" is still checked, as after the
     * user left the app and came back; INVISIBLE keeps the field's layout space.
     */
    protected void showFeedbackIfOthersChecked() {
        getDialog().findViewById(R.id.feedback).setVisibility(
                ((RadioButton) getDialog().findViewById(R.id.others)).isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    public void submitReport() {
        // The dialog closes even when no callback is set.
        if(reportCallback != null) reportCallback.onReport(getReportReason());
        dismiss();
    }

    protected abstract String getReportReason();

    public void setReportCallback(ReportCallback callback) {
        reportCallback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // onStart runs on every start, so the button is disabled again after the user returns,
            // until updateInputVisibility enables it.
            positiveButton.setEnabled(false);
            // Setting the listener on the shown button replaces AlertDialog's built-in
            // dismiss-on-click, so the dialog closes only through submitReport.
            positiveButton.setOnClickListener(this::onSubmitClicked);
        }
    }

    public interface ReportCallback {
        void onReport(String reason);
    }
}
