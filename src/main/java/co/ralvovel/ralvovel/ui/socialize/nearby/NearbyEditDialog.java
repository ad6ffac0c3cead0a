/*
 * Dialog for editing the marker's name and description, prefilled from the "nearbyName" and
 * "nearbyDescription" arguments. The positive button and the keyboard's Done action both go to
 * applyChanges, which replaces an empty name with the current contact's display name, passes both
 * texts to the listener and dismisses the dialog. The caller must set the listener before the
 * dialog is shown.
 */
package co.ralvovel.ralvovel.ui.socialize.nearby;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import app.cache.ContactCache;
import app.cache.UiUtils;

public class NearbyEditDialog extends DialogFragment {

    private EditText nameEdit;
    private EditText descriptionEdit;
    /**
     * May be null; applyChanges then only dismisses.
     */
    private OnDetailsChangedListener listener;

    @Keep
    public NearbyEditDialog() { }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button gets a null listener here and its real click handler in onStart.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_nearby_edit, null))
                .setTitle("Set up Marker")
                .setPositiveButton(R.string.btnset, null)
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UiUtils.setAdjustResize(getDialog());
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        String initialName = args.getString("nearbyName");
        String initialDesc = args.getString("nearbyDescription");

        nameEdit = (EditText) getDialog().findViewById(R.id.nearbyname);
        descriptionEdit = (EditText) getDialog().findViewById(R.id.nearbydescriptionEdit);

        descriptionEdit.setOnEditorActionListener(createEditorActionListener());

        // Fills a field only while it is empty, so when onStart runs again the text the user has
        // typed is not overwritten.
        if (descriptionEdit.getText().length() == 0 && initialDesc != null) {
            descriptionEdit.setText(initialDesc);
        }
        if (nameEdit.getText().length() == 0 && initialName != null) {
            nameEdit.setText(initialName);
        }

        // Replaces the default listener so the dialog only closes through applyChanges
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE)
                .setOnClickListener(this::onSaveClick);
    }

    private TextView.OnEditorActionListener createEditorActionListener() {
        return this::onEditorAction;
    }

    private boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyChanges();
            return true;
        }
        return false;
    }

    private void onSaveClick(View view) {
        applyChanges();
    }

    /**
     * No length limit is applied here; the activity cuts the name to 15 characters in
     * onDetailsChanged.
     */
    public void applyChanges() {
        String nameText = nameEdit.getText().toString();
        if (nameText.isEmpty()) {
            nameText = ContactCache.getInstance().getCurrentContact().displayName;
        }
        if (listener != null) {
            listener.onDetailsChanged(nameText, descriptionEdit.getText().toString());
        }
        dismiss();
    }

    public void setListener(OnDetailsChangedListener listener) {
        this.listener = listener;
    }

    public interface OnDetailsChangedListener {
        void onDetailsChanged(String name, String description);
    }
}
