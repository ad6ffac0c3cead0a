/*
 * Shows a keyword search dialog and hands the trimmed keyword to a registered callback. The dialog
 * is built with no action on its Search button. onStart then attaches handlers to that button and
 * to the keyboard's search action, and both lead to submitSearch. Cancel keeps the default
 * AlertDialog behaviour and simply closes the dialog.
 */
package co.ralvovel.ralvovel.ui.questions;

import android.app.Dialog;
import android.content.DialogInterface;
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

import app.cache.UiUtils;

public class SearchDialog extends DialogFragment {

    /**
     * Set by the host through setCallback. While it is null, searching does nothing and the dialog
     * stays open.
     */
    protected SearchCallback callback;

    public interface SearchCallback {
        void onSearch(String keyword);
    }

    @Keep
    public SearchDialog() {
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the IME search action is consumed. Other actions return false and get default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    private void onSearchClicked(View v) {
        submitSearch();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance, including its callback, across configuration changes.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The Search button gets a null listener here. onStart replaces its click handler so the
        // button no longer auto-dismisses and submitSearch decides whether to close.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_messaging_search, null))
                .setTitle("Keyword Search")
                .setPositiveButton("Search", null)
                .setNegativeButton("Cancel", null);
        return builder.create();
    }

    /**
     * Pass the trimmed keyword to the callback and dismiss the dialog
     */
    public void submitSearch() {
        if (callback != null) {
            final EditText keywordText = getDialog().findViewById(R.id.search_term);
            final String keyword = keywordText.getText().toString().trim();

            // An empty keyword is still passed on to the callback.
            callback.onSearch(keyword);

            dismiss();
        }
    }

    public void setCallback(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        UiUtils.setAdjustResize(getDialog());
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // getDialog can return null. In that case no handlers are installed and the search field
        // gets no focus.
        if (alertDialog != null) {
            // Setup search term
            final EditText keywordText = getDialog().findViewById(R.id.search_term);
            keywordText.setOnEditorActionListener(this::onEditorAction);

            // Focus the search term
            keywordText.requestFocus();

            // Intercept search button click
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onSearchClicked);
        }
    }
}
