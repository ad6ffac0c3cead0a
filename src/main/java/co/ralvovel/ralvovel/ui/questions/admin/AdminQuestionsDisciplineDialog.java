/*
 * Collects a moderator's reason and a discipline action for a reported question and passes both to
 * a SubmitListener. The dialog opens with reason radio buttons. Choosing any reason runs
 * updateInputVisibility, which disables the positive button and reveals the action group; choosing
 * an action then enables it again. submitReport reads the "pos" and "threadID" arguments together
 * with the current reason and action, so those arguments must be set before it runs.
 */
package co.ralvovel.ralvovel.ui.questions.admin;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

public class AdminQuestionsDisciplineDialog extends ReportBaseDialog {
    @Keep
    public AdminQuestionsDisciplineDialog() { }

    /**
     * Extends ReportCallback so one object can be registered both with the base class and as this
     * dialog's own listener; see setListener.
     */
    public interface SubmitListener extends ReportCallback {
        void onDisciplineSubmitted(int position, String key, String reportReason, String disciplineAction);
    }
    protected SubmitListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive and negative buttons get no click listeners here; the positive button's
        // enabled state is driven only by updateInputVisibility and enableSubmit.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_question_discipline, null))
                .setPositiveButton(R.string.act, null)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    protected String getReportReason()
    {
        boolean checkedSexual = ((RadioButton)getDialog().findViewById(R.id.radSexual)).isChecked();
        boolean checkedViolence = ((RadioButton)getDialog().findViewById(R.id.radViolence)).isChecked();
        boolean checkedSpam = ((RadioButton)getDialog().findViewById(R.id.radSpam)).isChecked();
        boolean checkedOthers = ((RadioButton)getDialog().findViewById(R.id.others)).isChecked();
        String reason = ((EditText)getDialog().findViewById(R.id.feedback)).getText().toString().trim();

        // Reasons are tested in a fixed order, so if more than one were checked the earliest wins.
        // A preset reason returns its radio button's visible label, not an internal code.
        if (checkedSexual) {
            return ((RadioButton)getDialog().findViewById(R.id.radSexual)).getText().toString();
        }
        else if (checkedViolence) {
            return ((RadioButton)getDialog().findViewById(R.id.radViolence)).getText().toString();
        }
        else if (checkedSpam) {
            return ((RadioButton)getDialog().findViewById(R.id.radSpam)).getText().toString();
        }
        else if (checkedOthers){
            // With Others checked, the trimmed feedback text is the reason; blank or
            // whitespace-only text falls back to the literal "Others".
            return (reason.length() <= 0) ? "Others" : reason;
        }
        else {
            // With no reason selected the result is an empty string, never null.
            return "";
        }
    }

    @Override
    protected void updateInputVisibility()
    {
        // After the base class updates its inputs, the positive button is disabled, so every new
        // reason choice needs a fresh action pick before submitting.
        super.updateInputVisibility();

        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        getDialog().findViewById(R.id.disciplineActions).setVisibility(View.VISIBLE);
    }

    @Override
    public void submitReport() {
        // Without a listener nothing is reported, but the dialog is still dismissed.
        if (listener != null) {
            listener.onDisciplineSubmitted(
                getArguments().getInt("pos"),
                getArguments().getString("threadID"),
                getReportReason(),
                getAction());
        }

        dismiss();
    }

    protected void enableSubmit() {
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    protected String getAction()
    {
        boolean checkedWarn = ((RadioButton)getDialog().findViewById(R.id.warn)).isChecked();
        boolean checkedMute = ((RadioButton)getDialog().findViewById(R.id.mute)).isChecked();
        boolean checkedDiscipline = ((RadioButton)getDialog().findViewById(R.id.discipline)).isChecked();

        // Checks run warn, then mute, then discipline; with none selected the action is an empty
        // string.
        if (checkedWarn) {
            return "warn";
        }
        else if (checkedMute) {
            return "mute";
        }
        else
            return (checkedDiscipline) ? "discipline" : "";
    }

    public void setListener(SubmitListener cb)
    {
        // The same object is stored both in the base class and in this class's own field.
        super.setReportCallback(cb);
        listener = cb;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        // All click wiring and initial visibility are skipped when getDialog returns null.
        if (dialog != null) {
            // Every reason button routes to updateInputVisibility, and every action button routes
            // to enableSubmit.
            getDialog().findViewById(R.id.radSexual).setOnClickListener(v -> onSubmitClicked(v));
            getDialog().findViewById(R.id.radViolence).setOnClickListener(v -> onViolenceSelected(v));
            getDialog().findViewById(R.id.radSpam).setOnClickListener(v -> onSpamSelected(v));
            getDialog().findViewById(R.id.others).setOnClickListener(v -> onOthersSelected(v));
            // Feedback (unless Others is checked) and the action group start hidden. The action
            // group becomes visible only after a reason is picked.
            showFeedbackIfOthersChecked();
            getDialog().findViewById(R.id.disciplineActions).setVisibility(View.INVISIBLE);

            getDialog().findViewById(R.id.warn).setOnClickListener(v -> onWarnSelected(v));
            getDialog().findViewById(R.id.mute).setOnClickListener(v -> onMuteSelected(v));
            getDialog().findViewById(R.id.discipline).setOnClickListener(v -> onDisciplineSelected(v));
        }
    }

    private void onSubmitClicked(View v) {
        updateInputVisibility();
    }

    private void onViolenceSelected(View v) {
        updateInputVisibility();
    }

    private void onSpamSelected(View v) {
        updateInputVisibility();
    }

    private void onOthersSelected(View v) {
        updateInputVisibility();
    }

    private void onWarnSelected(View v) {
        enableSubmit();
    }

    private void onMuteSelected(View v) {
        enableSubmit();
    }

    private void onDisciplineSelected(View v) {
        enableSubmit();
    }

}
