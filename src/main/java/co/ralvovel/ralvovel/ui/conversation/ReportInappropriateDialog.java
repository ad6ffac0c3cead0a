/*
 * Shows a report dialog where the user picks one category (sexual, violence, hate, spam or others)
 * and, for an admin viewing a question, an optional admin action of demote or remove.
 * onCreateDialog builds the AlertDialog, and onStart wires the category radios and the expand
 * button once the dialog exists. submitReport sends the reason and action together through
 * listener when an admin action is checked, and otherwise hands off to the base class. setListener
 * stores the listener both here and in the base class, so each of the two report paths reaches it.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;

import app.cache.ContactCache;

public class ReportInappropriateDialog extends ReportBaseDialog {
    /**
     * Set only through setListener; when it is null, a report with an admin action is dropped but
     * the dialog still dismisses.
     */
    protected ReportListener listener;

    // Custom click listeners
    private void onSubmitClicked(View view) {
        // Attached to the expand button; it only reveals the admin action section and submits
        // nothing.
        showAdminActions();
    }

    /**
     * Each category handler re-runs updateInputVisibility, which enables the expand button and
     * lets the base class adjust its inputs for the new choice.
     */
    private void onSexualSelected(View view) {
        updateInputVisibility();
    }

    private void onViolenceSelected(View view) {
        updateInputVisibility();
    }

    private void onHateSelected(View view) {
        updateInputVisibility();
    }

    private void onSpamSelected(View view) {
        updateInputVisibility();
    }

    private void onOthersSelected(View view) {
        updateInputVisibility();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_report_inappropriate, null);
        builder.setView(dialogView).setTitle("").setPositiveButton("Report", null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    protected String getReportReason() {
        boolean violence = ((RadioButton) getDialog().findViewById(R.id.radViolence)).isChecked();
        boolean hate = ((RadioButton) getDialog().findViewById(R.id.radHate)).isChecked();
        boolean others = ((RadioButton) getDialog().findViewById(R.id.others)).isChecked();
        boolean spam = ((RadioButton) getDialog().findViewById(R.id.radSpam)).isChecked();
        boolean sexual = ((RadioButton) getDialog().findViewById(R.id.radSexual)).isChecked();
        String feedback = ((EditText) getDialog().findViewById(R.id.feedback)).getText().toString().trim();

        // The first checked box wins in this order: sexual, violence, hate, spam, others. For
        // others, trimmed feedback replaces the label, so "  scam link " yields "scam link", while
        // blank feedback yields "Others". With nothing checked the result is the empty string.
        return sexual ? "Sexual"
                : violence ? "Violence"
                : hate ? "Hate" :
                spam ? "Spam" :
                        others ? (feedback.length() > 0 ? feedback : "Others")
                                : "";
    }

    @Override
    protected void updateInputVisibility() {
        // Any category pick makes the button enabled and fully opaque; whether it shows at all is
        // decided in onStart, so a GONE button stays hidden.
        Button expandBtn = (Button) getDialog().findViewById(R.id.adminActionExpand);
        expandBtn.setEnabled(true);
        expandBtn.setAlpha(1.0f);

        super.updateInputVisibility();
    }

    @Override
    public void submitReport() {
        // check for admin actions
        if (getAdminAction().length() > 0) {
            if (listener != null) {
                listener.onReportWithAdminAction(getReportReason(), getAdminAction());
            }
            // Dismisses whether or not a listener was set.
            dismiss();
        } else {
            super.submitReport();
        }
    }

    protected String getAdminAction() {
        Dialog dialog = getDialog();
        boolean demote = ((RadioButton) dialog.findViewById(R.id.radDemote)).isChecked();
        boolean removed = ((RadioButton) dialog.findViewById(R.id.radRemove)).isChecked();

        // If both are checked, demote wins.
        return demote ? "Demote" : removed ? "Remove" : "";
    }

    private void showAdminActions() {
        getDialog().findViewById(R.id.adminActions).setVisibility(View.VISIBLE);
    }


    public void setListener(ReportListener listener) {
        // The base class uses the callback for plain reports, and this class uses the field for
        // reports with an admin action.
        super.setReportCallback(listener);
        this.listener = listener;
    }


    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // Wiring is skipped when there is no dialog.
        if (dialog != null) {
            Button expandBtn = (Button) getDialog().findViewById(R.id.adminActionExpand);

            // check if is admin and is a question
            boolean isGroup = ContactCache.isAdmin() && getArguments().getBoolean("isQuestion", false);
            if (isGroup) {
                expandBtn.setVisibility(View.VISIBLE);
                expandBtn.setOnClickListener(view -> onSubmitClicked(view));
            } else {
                expandBtn.setVisibility(View.GONE);
                // Clearing the handler keeps a hidden button from holding an old click action.
                expandBtn.setOnClickListener(null);
            }

            // when a user clicks on report buttons
            getDialog().findViewById(R.id.radSexual).setOnClickListener(view -> onSexualSelected(view));
            getDialog().findViewById(R.id.radViolence).setOnClickListener(view -> onViolenceSelected(view));
            getDialog().findViewById(R.id.radHate).setOnClickListener(view -> onHateSelected(view));
            getDialog().findViewById(R.id.radSpam).setOnClickListener(view -> onSpamSelected(view));
            getDialog().findViewById(R.id.others).setOnClickListener(view -> onOthersSelected(view));

            // set visibility
            showFeedbackIfOthersChecked();
        }
    }

    /**
     * Adds the admin-action path to the base callback; the action passed is "Demote" or "Remove".
     */
    public interface ReportListener extends ReportBaseDialog.ReportCallback {

        void onReportWithAdminAction(String reason, String action);
    }
}
