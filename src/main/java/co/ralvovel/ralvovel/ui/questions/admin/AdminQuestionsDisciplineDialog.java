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

/**
 * Moderator dialog for a reported question. The moderator picks a reason, then an action, and the
 * positive button is enabled only once an action radio has been clicked.
 */
public class AdminQuestionsDisciplineDialog extends ReportBaseDialog {
    @Keep
    public AdminQuestionsDisciplineDialog() { }

    public interface SubmitListener extends ReportCallback {
        void onDisciplineSubmitted(int position, String key, String reportReason, String disciplineAction);
    }
    protected SubmitListener listener;

    @Override
    public Dialog I(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.o(getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_question_discipline, null))
                .k(R.string.act, null)
                .f(R.string.cancel, null);
        return builder.a();
    }

    @Override
    protected String getReportReason()
    {
        // The reasons are checked in a fixed order (sexual, violence, spam, others), so the first
        // checked one wins. With none checked, the result is an empty string.
        boolean checkedSexual = ((RadioButton)G().findViewById(R.id.radSexual)).isChecked();
        boolean checkedViolence = ((RadioButton)G().findViewById(R.id.radViolence)).isChecked();
        boolean checkedSpam = ((RadioButton)G().findViewById(R.id.radSpam)).isChecked();
        boolean checkedOthers = ((RadioButton)G().findViewById(R.id.others)).isChecked();
        String reason = ((EditText)G().findViewById(R.id.feedback)).getText().toString().trim();

        if (checkedSexual) {
            return ((RadioButton)G().findViewById(R.id.radSexual)).getText().toString();
        }
        else if (checkedViolence) {
            return ((RadioButton)G().findViewById(R.id.radViolence)).getText().toString();
        }
        else if (checkedSpam) {
            return ((RadioButton)G().findViewById(R.id.radSpam)).getText().toString();
        }
        else if (checkedOthers){
            // The feedback text is trimmed, so whitespace-only input counts as blank and falls
            // back to the literal "Others".
            return (reason.length() <= 0) ? "Others" : reason;
        }
        else {
            return "";
        }
    }

    @Override
    protected void updateInputVisibility()
    {
        // Every reason click disables the positive button again. After changing the reason, the
        // moderator must click an action again, even if one is still checked.
        super.updateInputVisibility();

        ((AlertDialog)G()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        G().findViewById(R.id.disciplineActions).setVisibility(View.VISIBLE);
    }

    @Override
    public void submitReport() {
        // Without a listener nothing is reported, but D() still runs.
        if (listener != null) {
            listener.onDisciplineSubmitted(
                getArguments().getInt("pos"),
                getArguments().getString("threadID"),
                getReportReason(),
                getAction());
        }

        D();
    }

    protected void enableSubmit() {
        ((AlertDialog)G()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    protected String getAction()
    {
        boolean checkedWarn = ((RadioButton)G().findViewById(R.id.warn)).isChecked();
        boolean checkedMute = ((RadioButton)G().findViewById(R.id.mute)).isChecked();
        boolean checkedDiscipline = ((RadioButton)G().findViewById(R.id.discipline)).isChecked();

        // Warn takes precedence over mute, and mute over discipline. An empty string is returned
        // only if none is checked.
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
        // The callback is kept in both places. The base class holds it as a ReportCallback, and
        // this field keeps the subtype needed for onDisciplineSubmitted.
        super.setReportCallback(cb);
        listener = cb;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog)G();
        if (dialog != null) {
            // All four reason radios end up in updateInputVisibility, whatever their handler
            // names.
            G().findViewById(R.id.radSexual).setOnClickListener(v -> onSubmitClicked(v));
            G().findViewById(R.id.radViolence).setOnClickListener(v -> onViolenceSelected(v));
            G().findViewById(R.id.radSpam).setOnClickListener(v -> onSpamSelected(v));
            G().findViewById(R.id.others).setOnClickListener(v -> onOthersSelected(v));
            // Feedback and the action group start hidden. The action group becomes visible only
            // after a reason is picked.
            G().findViewById(R.id.feedback).setVisibility(View.INVISIBLE);
            G().findViewById(R.id.disciplineActions).setVisibility(View.INVISIBLE);

            G().findViewById(R.id.warn).setOnClickListener(v -> onWarnSelected(v));
            G().findViewById(R.id.mute).setOnClickListener(v -> onMuteSelected(v));
            G().findViewById(R.id.discipline).setOnClickListener(v -> onDisciplineSelected(v));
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
