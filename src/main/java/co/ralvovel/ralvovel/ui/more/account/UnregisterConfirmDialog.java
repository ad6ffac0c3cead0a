/*
 * Shows a dialog that asks the user why they are leaving, then sends an account-unregister request
 * carrying that reason. The layout is built in onCreateDialog, but the radio and button listeners
 * are attached in onStart, because the AlertDialog's buttons exist only once it has been created.
 * Replacing the positive button's click listener there keeps the dialog open while the request
 * runs. On success, shared preferences are cleared, the push token is fetched again and stored,
 * the optional UnregisterListener is told, and the dialog dismisses itself.
 */
package co.ralvovel.ralvovel.ui.more.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.network.AccountUnregister;
import app.cache.UiUtils;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import com.google.firebase.messaging.FirebaseMessaging;

public class UnregisterConfirmDialog extends DialogFragment {

	/**
	 * Optional callback set through setListener and run after a successful unregistration; it may
	 * be null, so every use checks for null first.
	 */
	private UnregisterListener listener;

	@SuppressWarnings("unused")
	@Keep
	public UnregisterConfirmDialog() {
	}

	private void onConfirmClick(View v) {
		submitUnregister();
	}

	/**
	 * Runs for a click on any of the six reason radios. Any click enables the confirm button,
	 * because a reason is now chosen. Only the "others" choice shows the free-text field and asks
	 * for the keyboard. INVISIBLE rather than GONE keeps the field's space reserved when it is
	 * hidden.
	 */
	private void onReasonSelected(Button btn, View v) {
		btn.setEnabled(true);

		EditText others = getDialog().findViewById(R.id.feedback);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (((RadioButton)getDialog().findViewById(R.id.others)).isChecked()) {
			others.setVisibility(View.VISIBLE);
			imm.showSoftInput(others, InputMethodManager.SHOW_IMPLICIT);
		}
		else {
			others.setVisibility(View.INVISIBLE);
			imm.hideSoftInputFromWindow(others.getWindowToken(), 0);
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The view is inflated with a null root because a dialog has no parent view yet. The
		// positive button gets a null listener here, and onStart supplies its real handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		@SuppressLint("InflateParams") LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setView(inflater.inflate(R.layout.dialog_unregister_confirm, null))
				.setTitle("")
				.setPositiveButton("Unregister", null)
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Turns the checked radio into a fixed reason string. The typed feedback is kept only for
	 * "others", and falls back to "others" when it is empty. With nothing checked, the reason is
	 * an empty string. For example, with "slow" checked and text typed, the text is dropped and
	 * "slow response" is sent.
	 */
	public void submitUnregister() {
		boolean toomany = ((RadioButton)getDialog().findViewById(R.id.toomany)).isChecked();
		boolean slow = ((RadioButton)getDialog().findViewById(R.id.slow)).isChecked();
		boolean nogood = ((RadioButton)getDialog().findViewById(R.id.nogood)).isChecked();
		boolean notfit = ((RadioButton)getDialog().findViewById(R.id.notfit)).isChecked();
		boolean bored = ((RadioButton)getDialog().findViewById(R.id.bored)).isChecked();
		boolean others = ((RadioButton)getDialog().findViewById(R.id.others)).isChecked();
		String reason = ((EditText)getDialog().findViewById(R.id.feedback)).getText().toString();

		if (toomany) reason = "too many notifications";
		else if (slow) reason = "slow response";
		else if (nogood) reason = "not good responses";
		else if (notfit) reason = "not fit my need";
		else if (bored) reason = "not enough content";
		else if (others) {
			if (reason.length() <= 0) {
				reason = "others";
			}
		}
		else reason = "";

		// The progress dialog is shown before the request is sent, and both callbacks finish it.
		final DelayedProgressDialog progress = new DelayedProgressDialog();
		progress.show(getActivity().getSupportFragmentManager(), toString());

		AccountUnregister au = new AccountUnregister(reason);
		au.setListener(new AccountUnregister.AccountUnregisterListener() {

			@Override
			public void onUnregistered() {
				progress.finishProgress();
				// getContext() returns null once the fragment is detached, for example if it was
				// dismissed before the response came back; preferences are then left untouched.
				Context context = getContext();
				if (context != null) {
					SharedPreferences prefs = context.getSharedPreferences("RalvoVelPreferences", Context.MODE_PRIVATE);
					// commit() writes synchronously, so the clear has finished before the listener
					// and the token store that follow.
					prefs.edit().clear().commit();
				}

				// Store the current push token
				FirebaseMessaging.getInstance().getToken()
						.addOnSuccessListener(pushId -> savePushId(pushId));

				// The listener is told before dismiss() so that it still runs while this fragment
				// is attached.
				if (listener != null) {
					listener.onUnregistered();
				}
				dismiss();
			}

			@Override
			public void onError(String error) {
				// On error the dialog stays open with the reason still selected, so the user can
				// press Unregister again.
				progress.finishProgress();
				UiUtils.showToast(getActivity(), error, Toast.LENGTH_SHORT);
			}

			// Stores the freshly fetched push token through UserPrefs after the preferences were
			// cleared.
			private static void savePushId(String pushId) {
				UserPrefs.getInstance().setPushId(pushId);
			}
		});
		au.send();
	}

	public void setListener(UnregisterListener listener) {
		this.listener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog() can be null when the fragment is not shown as a dialog, so the whole setup
		// is skipped then.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// The button starts from the radios' current checked state rather than from disabled,
			// so a reason that is already checked when the dialog starts keeps Unregister usable.
			boolean anyChecked = false;
			for (int id : new int[] {R.id.toomany, R.id.slow, R.id.nogood, R.id.notfit, R.id.bored, R.id.others}) {
				anyChecked |= ((RadioButton) dialog.findViewById(id)).isChecked();
			}
			button.setEnabled(anyChecked);
			// Overriding the button's own click listener replaces the AlertDialog's auto-dismiss,
			// so the dialog stays up until onUnregistered calls dismiss().
			button.setOnClickListener(this::onConfirmClick);

			// One shared listener serves all six radios; onReasonSelected reads the "others" radio
			// itself rather than the clicked view.
			View.OnClickListener lsnr = v -> onReasonSelected(button, v);
			getDialog().findViewById(R.id.toomany).setOnClickListener(lsnr);
			getDialog().findViewById(R.id.slow).setOnClickListener(lsnr);
			getDialog().findViewById(R.id.nogood).setOnClickListener(lsnr);
			getDialog().findViewById(R.id.notfit).setOnClickListener(lsnr);
			getDialog().findViewById(R.id.bored).setOnClickListener(lsnr);
			getDialog().findViewById(R.id.others).setOnClickListener(lsnr);
			// Brings the feedback field's visibility in line with the "others" radio when the
			// dialog starts.
			getDialog().findViewById(R.id.feedback).setVisibility(
					((RadioButton) dialog.findViewById(R.id.others)).isChecked() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Callback the host implements to react once unregistration has succeeded.
	 */
	public interface UnregisterListener {
		void onUnregistered();
	}
}
