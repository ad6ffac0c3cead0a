/*
 * Shows an alert dialog with one text field for a new clip text and hands the trimmed, non-empty
 * result to a registered TextSavedListener. onCreateDialog builds the dialog with Save and Cancel
 * buttons that have no handlers. onStart then finds the input field, applies a length limit read
 * from resources and attaches its own click handlers, so the buttons no longer close the dialog by
 * themselves. Save, or the Done key on the keyboard, goes through submitText, which closes the
 * dialog only when there is text; Cancel hides the keyboard and closes it.
 */
package co.ralvovel.ralvovel.ui.conversation.stickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.UiUtils;

import co.ralvovel.ralvovel.R;

public class ConvoClipsNewTextDialog extends DialogFragment {
    public interface TextSavedListener {
        void onTextSubmitted(String text);
    }

    /**
     * Set through setListener and may stay null, in which case submitText still closes the dialog
     * but reports the text to no one.
     */
    private TextSavedListener listener;
    /**
     * Assigned only in onStart, so submitText must not run before the dialog has started.
     */
    private EditText inputField;


    @Keep
    public ConvoClipsNewTextDialog()
    {
    }

    private TextView.OnEditorActionListener createEditorActionListener()
    {
        return (v, actionId, event) -> onEditorAction(v,actionId,event);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId== EditorInfo.IME_ACTION_DONE) {
            // Submit when the user taps the Done key
            submitText();
            return true;
        }
        // Returning false for any other action leaves it to the default editor handling.
        return false;
    }

    private void onPositiveClick(View v)
    {
        submitText();
    }

    private void onNegativeClick(View v)
    {
        hideKeyboardAndDismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so the listener set by the
        // caller is not lost on rotation.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        builder.setView(inflater.inflate(R.layout.dialog_social_edit, null))
                // Add action buttons
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);
        // Both buttons get null listeners here; their real handling is attached in onStart, once
        // the dialog exists and getButton can return them.
        return builder.create();
    }

    public void hideKeyboardAndDismiss() {
        UiUtils.hideDialogKeyboard(getActivity(),getDialog());
        dismissAllowingStateLoss();
    }

    public void submitText(){
        UiUtils.hideDialogKeyboard(getActivity(),getDialog());
        String input = inputField.getText().toString().trim();
        // Whitespace-only input such as "   " trims to "", so the keyboard is hidden but the
        // dialog stays open.
        if(input.length()>0){
            if(listener != null) listener.onTextSubmitted(input);
            // Dismisses even after the activity has saved its state, where a plain dismiss would
            // throw.
            dismissAllowingStateLoss();
        }

    }

    public void setListener(TextSavedListener listener){
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set max input length
        int maxLength = getContext().getResources().getInteger(R.integer.maxConvoInputLength);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        // Runs on every start, so the field and its listeners are looked up and attached again
        // each time the dialog comes back.
        inputField=(EditText) getDialog().findViewById(R.id.inputText);
        inputField.setOnEditorActionListener(createEditorActionListener());
        inputField.setFilters(FilterArray);
        // Focus the input field
        inputField.requestFocus();

        // Handle the Save & Cancel buttons here instead of the dialog's default handling
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v->onPositiveClick(v));
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(v -> onNegativeClick(v));
    }
}
