/*
 * Lets the user edit a FilterData object in place through three content checkboxes and four radio
 * groups. onStart binds the views, draws the current filter with restoreUi, and only then attaches
 * change listeners. Each listener rewrites every FilterData field from the whole UI through
 * saveAllFilters, so the object tracks the controls after each change. The "Filter" button just
 * calls the ResetListener and dismisses, because changes are already saved. "Reset" calls
 * FilterData.reset and redraws the UI. A filter must be supplied through the constructor or
 * setFilter, or onStart dismisses the dialog at once.
 */
package co.ralvovel.ralvovel.ui.pulse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.pulse.FilterData;
import app.model.AnonymityMode;
import app.model.CommentScope;
import app.model.MediaScope;
import app.model.RatingScope;

import co.ralvovel.ralvovel.R;

// A modal dialog for setting filter criteria on posts and comments.
public class PulseFilterDialog extends DialogFragment {

    /**
     * Notified when the user presses the Filter button, just before the dialog dismisses; the host
     * reloads its feed from the already-updated filter.
     */
    public interface ResetListener {
        public void onReset();
    }

    // Checkboxes
    private CheckBox happyCheck;
    private CheckBox uneasyCheck;
    private CheckBox angerCheck;

    // Radios
    private RadioGroup anonGroup;
    private RadioGroup fromGroup;
    private RadioGroup likesGroup;
    private RadioGroup mediaGroup;

    /**
     * The same instance the host passed in, not a copy, so every save here is visible to the host
     * right away.
     */
    private FilterData filter;
    protected ResetListener resetListener;


    /**
     * When the fragment manager re-creates the dialog it uses this constructor, leaving filter
     * null until setFilter is called.
     */
    @Keep
    public PulseFilterDialog() {}


    /**
     * Only used for a fresh dialog; after re-creation this constructor does not run, so the filter
     * has to be re-attached with setFilter.
     */
    public PulseFilterDialog(FilterData filter) {
        this.filter = filter;
    }


    // Called when happy checkbox is toggled.
    private void onHappyChanged(CompoundButton buttonView, boolean isChecked) {
        saveAllFilters();
    }


    // Called when uneasy checkbox is toggled.
    private void onUneasyChanged(CompoundButton buttonView, boolean isChecked) {
        saveAllFilters();
    }


    // Called when anger checkbox is toggled.
    private void onAngerChanged(CompoundButton buttonView, boolean isChecked) {
        saveAllFilters();
    }


    // Called when anonymous selection is changed.
    private void onAnonChanged(RadioGroup radioGroup, int i) {
        saveAllFilters();
    }


    // Called when from selection is changed.
    private void onFromChanged(RadioGroup radioGroup, int i) {
        saveAllFilters();
    }


    // Called when likes selection is changed.
    private void onLikesChanged(RadioGroup radioGroup, int i) {
        saveAllFilters();
    }


    // Called when media selection is changed.
    private void onMediaChanged(RadioGroup radioGroup, int i) {
        saveAllFilters();
    }


    // Called when the apply button is clicked. We track the settings as they change, so the button
    // just acts like a close button.
    private void onApplyClick(View view) {
        onResetApplied();
    }


    // Called when the reset button is clicked.
    private void onResetClick(View view) {
        reloadFilters();
    }


    // ********** FILTER HELPERS **********

    private void saveAnonFilter() {
        // Stores the enum ordinal, not the enum. An unchecked group reports -1, falls to the
        // default case and is saved as All.
        switch (anonGroup.getCheckedRadioButtonId()) {
            case R.id.radioAllAnon:
                this.filter.anonMode = AnonymityMode.All.ordinal();
                break;
            case R.id.radioNonAnon:
                this.filter.anonMode = AnonymityMode.Self.ordinal();
                break;
            default:
                this.filter.anonMode = AnonymityMode.All.ordinal();
        }
    }


    private void saveContentFilter() {
        // Builds a comma-joined code list from the ticked boxes. For example, happy and anger
        // ticked gives "0,1,6,7,4,5," and, after trimming, "0,1,6,7,4,5". With no box ticked the
        // result is the empty string, which the fragment refuses to query.
        StringBuilder strBuilder = new StringBuilder();

        if (this.happyCheck.isChecked()) {
            strBuilder.append("0,1,6,7,");
        }
        if (this.uneasyCheck.isChecked()) {
            strBuilder.append("2,3,8,9,");
        }
        if (this.angerCheck.isChecked()) {
            strBuilder.append("4,5,");
        }
        // Each append leaves a trailing comma; this drops the last one.
        if (strBuilder.length() > 0) {
            strBuilder.deleteCharAt(strBuilder.length() - 1);
        }
        this.filter.contentFilter = strBuilder.toString();
    }


    private void restoreUi(String contentFilter, int anonMode, int fromMode, int likesMode, int mediaMode) {
        // Reset checkboxes.
        this.happyCheck.setChecked(false);
        this.uneasyCheck.setChecked(false);
        this.angerCheck.setChecked(false);

        // Restore checkboxes.
        this.happyCheck.setChecked(contentFilter.contains("0,1,6,7"));
        this.uneasyCheck.setChecked(contentFilter.contains("2,3,8,9"));
        this.angerCheck.setChecked(contentFilter.contains("4,5"));

        // Reset radios.
        this.anonGroup.clearCheck();
        this.fromGroup.clearCheck();
        this.likesGroup.clearCheck();
        this.mediaGroup.clearCheck();

        // Restore radios.
        // NOTE: If you add a new radio to a group in the dialog, you must add it here!
        this.anonGroup.check(anonMode == 0 ? R.id.radioAllAnon : R.id.radioNonAnon);
        this.fromGroup.check(fromMode == 0 ? R.id.radioAllFrom : (fromMode == 1 ? R.id.radioMe : R.id.radioCommented));
        this.likesGroup.check(likesMode == 0 ? R.id.radioLikesAll : R.id.radioLikes5);
        this.mediaGroup.check(mediaMode == 0 ? R.id.radioMediaAll : R.id.radioMediaOnly);
    }


    private void saveFromFilter() {
        switch (fromGroup.getCheckedRadioButtonId()) {
            case R.id.radioAllFrom:
                this.filter.fromScope = CommentScope.All.ordinal();
                break;
            case R.id.radioMe:
                this.filter.fromScope = CommentScope.Me.ordinal();
                break;
            case R.id.radioCommented:
                this.filter.fromScope = CommentScope.Commented.ordinal();
                break;
            default:
                this.filter.fromScope = CommentScope.All.ordinal();
        }
    }


    private void saveLikesFilter() {
        switch (likesGroup.getCheckedRadioButtonId()) {
            case R.id.radioLikesAll:
                this.filter.likesScope = RatingScope.All.ordinal();
                break;
            case R.id.radioLikes5:
                this.filter.likesScope = RatingScope.Five5.ordinal();
                break;
            default:
                this.filter.likesScope = RatingScope.All.ordinal();
        }
    }


    private void saveMediaFilter() {
        switch (mediaGroup.getCheckedRadioButtonId()) {
            case R.id.radioMediaAll:
                this.filter.mediaScope =MediaScope.All.ordinal();
                break;
            case R.id.radioMediaOnly:
                this.filter.mediaScope = MediaScope.MediaOnly.ordinal();
                break;
            default:
                this.filter.mediaScope = MediaScope.All.ordinal();
        }
    }


    /**
     * Rewrites all five fields from the current UI, whichever control changed. It runs on every
     * toggle once listeners are attached, including the toggles made by restoreUi during a reset.
     */
    private void saveAllFilters() {
        saveContentFilter();
        saveAnonFilter();
        saveFromFilter();
        saveLikesFilter();
        saveMediaFilter();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No listeners are set through the builder, so AlertDialog does not auto-dismiss on click;
        // the button handlers are attached in onStart.
        View layout = inflater.inflate(R.layout.dialog_pulse_filter, null);

        // Build dialog.
        builder.setView(layout)
                .setNeutralButton("Reset", null)
                .setPositiveButton("Filter", null);

        return builder.create();
    }


    /**
     * Runs from the Filter button through onApplyClick. The host's ResetListener sees the filter
     * as already saved, and then the dialog closes.
     */
    public void onResetApplied() {
        if (this.resetListener != null) {
            this.resetListener.onReset();
        }

        dismiss();
    }


    /**
     * Runs from the Reset button. FilterData.reset runs first so restoreUi draws the defaults. The
     * host is not notified until the Filter button is pressed.
     */
    public void reloadFilters() {
        // Reset data.
        this.filter.reset();
        // Reset UI.
        restoreUi(this.filter.contentFilter, this.filter.anonMode, this.filter.fromScope, this.filter.likesScope, this.filter.mediaScope);
    }


    /**
     * Re-attaches the host's FilterData to a dialog the fragment manager re-created, so its
     * onStart does not dismiss it.
     */
    public void setFilter(FilterData filter) {
        this.filter = filter;
    }


    @Override
    public void onStart() {
        super.onStart();

        // FilterData will be null when rotating the phone if you try to access this modal.
        if (this.filter == null) {
            dismiss();
            return;
        }

        // The dialog's content views and buttons exist only once it is shown, so lookups happen
        // here rather than in onCreateDialog.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            // Connect UI to Java.
            this.happyCheck = alertDialog.findViewById(R.id.chkHappy);
            this.uneasyCheck = alertDialog.findViewById(R.id.chkUneasy);
            this.angerCheck = alertDialog.findViewById(R.id.chkAnger);
            this.anonGroup = alertDialog.findViewById(R.id.radioGroupAnon);
            this.fromGroup = alertDialog.findViewById(R.id.radioGroupFrom);
            this.likesGroup = alertDialog.findViewById(R.id.radioGroupLikes);
            this.mediaGroup = alertDialog.findViewById(R.id.radioGroupMedia);

            // Restore last settings.
            restoreUi(this.filter.contentFilter, this.filter.anonMode, this.filter.fromScope, this.filter.likesScope, this.filter.mediaScope);

            // Add listeners for options.
            this.happyCheck.setOnCheckedChangeListener((compoundButton, b) -> onHappyChanged(compoundButton, b));
            this.uneasyCheck.setOnCheckedChangeListener((compoundButton, b) -> onUneasyChanged(compoundButton, b));
            this.angerCheck.setOnCheckedChangeListener((compoundButton, b) -> onAngerChanged(compoundButton, b));
            this.anonGroup.setOnCheckedChangeListener((radioGroup, i) -> onAnonChanged(radioGroup, i));
            this.fromGroup.setOnCheckedChangeListener((radioGroup, i) -> onFromChanged(radioGroup, i));
            this.likesGroup.setOnCheckedChangeListener((radioGroup, i) -> onLikesChanged(radioGroup, i));
            this.mediaGroup.setOnCheckedChangeListener((radioGroup, i) -> onMediaChanged(radioGroup, i));

            // Add listeners for buttons.
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> onApplyClick(view));

            // Reset only restores defaults and keeps the dialog open; closing is left to the
            // Filter button.
            Button neutralButton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(view -> onResetClick(view));
        }
    }


    public void setResetListener(ResetListener listener) {
        this.resetListener = listener;
    }
}
