/*
 * Collects a username for one of four link types (0 to 3) and reports it to a LinkSubmitListener,
 * or reports null to delete the stored link. The dialog is built empty in onCreateDialog, and its
 * views are wired in onStart, once the AlertDialog buttons exist. The positive button runs a
 * two-step flow. "Next" reveals the try-me row. Opening a valid link from that row enables "Done",
 * and "Done" submits. Editing the text resets the button to "Next". The username comes from the
 * cached social links, and the delete button shows only when that cache filled the input.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import app.cache.UiUtils;

import app.settings.UserPrefs;

import org.json.JSONObject;

public class LinkInputDialog extends DialogFragment {

    private TextView prefixView;
    private EditText usernameInput;
    private TextView tryMeView;
    private LinearLayout tryMeLayout;
    private Button confirmButton;

    /**
     * Index read from the arguments in onCreateDialog; it picks the URL prefix and icons, and is
     * passed back unchanged to the listener.
     */
    private int networkType;

    /**
     * Set through setListener, or taken from the host activity in onCreateDialog when it
     * implements the interface, since a recreated dialog does not keep a listener passed in code.
     */
    protected LinkSubmitListener listener;

    public interface LinkSubmitListener {
        void onLinkSubmitted(int networkType, String username);
    }

    /**
     * Kept for the framework, which rebuilds the fragment through this constructor; networkType
     * then comes from the saved arguments.
     */
    @Keep
    public LinkInputDialog() {}

    public LinkInputDialog(int networkType) {

        super();

        // The index is stored in arguments rather than a field so it survives recreation through
        // the no-arg constructor.
        Bundle args = new Bundle();
        args.putInt("networkType", networkType);
        setArguments(args);
    }

    private TextWatcher createTextWatcher() {

        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the try-me row and returns to step one, so a changed username
                // must be tried again before "Done" comes back. Filling the input from the cache
                // in onStart also fires this, which is what enables "Next" for a stored username.
                tryMeLayout.setVisibility(View.INVISIBLE);
                if (confirmButton != null) {
                    confirmButton.setText("Next");
                    confirmButton.setEnabled(true);
                }
            }
        };
    }

    private void advanceOrSubmit() {

        if (confirmButton != null && tryMeLayout != null && usernameInput != null) {

            // Button text doubles as the step state: "Next" moves to the try-me step, "Done"
            // submits the current text and closes.
            if (confirmButton.getText().toString().equals("Next")) {
                // Go to the try me section.
                confirmButton.setText("Done");
                // "Done" stays disabled until openTryMeLink accepts the URL.
                confirmButton.setEnabled(false);
                tryMeLayout.setVisibility(View.VISIBLE);

            } else if (confirmButton.getText().toString().equals("Done")) {

                if (listener != null) {
                    listener.onLinkSubmitted(networkType, usernameInput.getText().toString());
                }
                dismiss();
            }
        }
    }

    private void onConfirmClick(View view) {

        advanceOrSubmit();
    }

    private void onTryMeClick(View v) {

        openTryMeLink();
    }


    private void onDeleteClick(View v) {

        if (listener != null) {
            // A null username tells the listener to remove the link for this network.
            listener.onLinkSubmitted(networkType, null);
        }
        dismiss();
    }

    private void openTryMeLink() {

        if (confirmButton == null) return;

        // The URL is the prefix shown for the network followed by the typed username, for example
        // the prefix plus "abc".
        String fullString = prefixView.getText().toString() + usernameInput.getText().toString();
        // Both checks must pass. On failure a toast is shown and "Done" stays disabled.
        if (!URLUtil.isValidUrl(fullString) || !Patterns.WEB_URL.matcher(fullString).matches()) {

            UiUtils.showToast(getActivity(), "Invalid URL Format", Toast.LENGTH_SHORT);
            return;

        }else{

            // "Done" is enabled before the link opens, so onStart's early return sees an enabled
            // "Done" when the dialog comes back to the front.
            confirmButton.setEnabled(true);

            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(fullString));
            startActivity(openLinkIntent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A recreated dialog gets its network from the arguments and its listener from the host.
        networkType = getArguments().getInt("networkType");
        if (listener == null && getActivity() instanceof LinkSubmitListener) listener = (LinkSubmitListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_profile_gallery_link_input, null);

        builder.setView(dialogView)
                .setTitle("")
                .setPositiveButton("Next", null)
                .setNeutralButton("Delete", null);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        UiUtils.setAdjustResize(getDialog());
    }

    public void setListener(LinkSubmitListener l) {

        listener = l;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Take over the positive button's click handling.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {

            // Buttons and content views can be looked up only after the dialog is shown, which is
            // why this wiring is in onStart and not in onCreateDialog.
            confirmButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            prefixView = getDialog().findViewById(R.id.link_detail);
            usernameInput = getDialog().findViewById(R.id.link_username);
            tryMeLayout = getDialog().findViewById(R.id.link_tryMeLayout);
            tryMeView = getDialog().findViewById(R.id.link_tryMe);

            // Returning from the opened link restarts the dialog. This skip keeps the enabled
            // "Done" state instead of resetting the buttons and refilling the input.
            if (confirmButton.getText().toString().equals("Done")
                    && confirmButton.isEnabled()) {

                return;
            }
            else {
                confirmButton.setEnabled(false);
                confirmButton.setOnClickListener((view) -> onConfirmClick(view));

                // Any index other than 0 to 3 leaves the prefix text and icons as the layout
                // defines them.
                switch (networkType) {
                    case 0: // Facebook

                        prefixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_facebook, 0, 0, 0);
                        prefixView.setText("https://facebook.com/");

                        tryMeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_facebook, 0, 0, 0);

                        break;
                    case 1: // Instagram

                        prefixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_instagram, 0, 0, 0);
                        prefixView.setText("https://instagram.com/");

                        tryMeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_instagram, 0, 0, 0);

                        break;
                    case 2: // Snapchat

                        prefixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_snapchat, 0, 0, 0);
                        prefixView.setText("https://dorberel.com/add/");

                        tryMeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_snapchat, 0, 0, 0);

                        break;
                    case 3: // Tiktok

                        prefixView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_tiktok, 0, 0, 0);
                        prefixView.setText("https://tiktok.com/@");

                        tryMeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sociallinks_tiktok, 0, 0, 0);

                        break;
                }

                usernameInput.addTextChangedListener(createTextWatcher());
                usernameInput.requestFocus();

                tryMeLayout.setVisibility(View.INVISIBLE);

                tryMeView.setOnClickListener((view) -> onTryMeClick(view));

                try {

                    JSONObject itemObj = UserPrefs.getInstance().cache.getSocialLinks();
                    if (itemObj.has(String.valueOf(networkType))) {

                        String username = itemObj.getString(String.valueOf(networkType));
                        usernameInput.setText(username);
                    }
                } catch (Exception e) {}

                // Delete appears only when a stored username was loaded into the input.
                dialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(usernameInput.getText().length() > 0 ? View.VISIBLE : View.GONE);
                dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener((v) -> onDeleteClick(v));
            }
        }
    }
}
