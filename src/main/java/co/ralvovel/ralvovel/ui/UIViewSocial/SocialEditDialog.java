/*
 * Lets the user edit a post's text or a media post's caption. onStart reads "pid", "text", the
 * MessageKind ordinal "type" and "maxLength" from the arguments, fills the field, and replaces the
 * dialog's button handlers. Both Update and the keyboard's Done action call submitEdit, which
 * sends the post id and trimmed text to EditSubmitListener. For media posts, submitEdit puts the
 * file reference back in front of the caption. setRetainInstance and textShown keep the user's
 * typing across restarts.
 */
package co.ralvovel.ralvovel.ui.UIViewSocial;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.UiUtils;

import app.model.MessageKind;

public class SocialEditDialog extends DialogFragment {
    public interface EditSubmitListener {
        void onSubmit(String postId, String text);
    }

    private EditSubmitListener listener;
    private EditText inputField;
    private String postId;
    private String text;
    private MessageKind type;
    /**
     * Set after the first fill, so later onStart calls keep what the user typed instead of
     * refilling the field from the arguments.
     */
    private boolean textShown;

    @Keep
    public SocialEditDialog() {}

    private TextView.OnEditorActionListener createEditorActionListener() {
        return (TextView view, int actionId, KeyEvent event) -> onEditorAction(view, actionId, event);
    }

    /**
     * Only the Done action submits; any other action returns false so the default handling
     * continues.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitEdit();
            return true;
        }
        return false;
    }

    private void onConfirmClicked(View view) {
        submitEdit();
    }

    private void onCancelClicked(View view) {
        hideKeyboardAndDismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The buttons get null handlers here and real ones in onStart. Because those set listeners
        // on the buttons directly, a tap no longer dismisses the dialog by itself, so an empty
        // text post leaves the dialog open.
        builder.setView(inflater.inflate(R.layout.dialog_social_edit, null))
            .setPositiveButton(R.string.update, null)
            .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        postId = getArguments().getString("pid");
        text = getArguments().getString("text");
        // type is stored as an ordinal index into MessageKind; a value outside the enum's range
        // throws.
        type = MessageKind.values()[getArguments().getInt("type")];
        int maxLen = getArguments().getInt("maxLength");
        // Media captions are capped by the maxCaptionLength resource, and text posts by the
        // maxLength argument.
        InputFilter[] filter = {new InputFilter.LengthFilter(type != MessageKind.Text ? getResources().getInteger(R.integer.maxCaptionLength) : maxLen)};
        inputField =  getDialog().findViewById(R.id.inputText);
        inputField.setOnEditorActionListener(createEditorActionListener());
        inputField.setFilters(filter);

        if (textShown) {
            // The field already holds the text being edited, so it is left as it is.
        } else if (type == MessageKind.Image) {
            // For media posts, only the caption (the second token of the text) is editable, so the
            // argument text must contain one.
            inputField.setText(ChatText.splitAtSign(text)[1]);
        } else if (type == MessageKind.Audio) {
            inputField.setText(ChatText.splitAtSign(text)[1]);
        } else {
            inputField.setText(this.text);
        }
        textShown = true;
        inputField.requestFocus();

        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this::onConfirmClicked);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::onCancelClicked);
    }

    public void hideKeyboardAndDismiss() {
        UiUtils.hideDialogKeyboard(getActivity(), getDialog());
        dismissAllowingStateLoss();
    }

    public void setListener(EditSubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Example: with a first token of "f1" and a typed value of "  hi ", an image post submits
     * "f1@hi".
     */
    public void submitEdit() {
        UiUtils.hideDialogKeyboard(getActivity(), getDialog());
        String txt = inputField.getText().toString().trim();

        // media posts keep their file reference in front of the caption
        if (type == MessageKind.Image || type == MessageKind.Audio) {
            txt = ChatText.splitAtSign(text)[0] + "@" + txt;
        }

        // For media posts the added prefix always makes the length at least 1, so an empty caption
        // is still submitted; only an empty text post keeps the dialog open.
        if (txt.length() > 0) {
            if (listener != null) {
                listener.onSubmit(postId, txt);
            }
            dismissAllowingStateLoss();
        }
    }
}
