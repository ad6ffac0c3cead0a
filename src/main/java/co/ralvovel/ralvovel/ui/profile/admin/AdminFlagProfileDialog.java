/*
 * Shows an admin dialog of radio choices for the user named in the "tousername" argument and sends
 * the choice to the server as a FlagProfileRequest. onCreateDialog builds the alert with a
 * positive button that has no listener, and onStart then attaches onOkClicked to it, so tapping it
 * runs submitFlags instead of closing the dialog. The dialog is dismissed only from the request's
 * success callback; an error just shows a toast and leaves it open for another try.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.UiUtils;
import app.network.FlagProfileRequest;

import co.ralvovel.ralvovel.R;

public class AdminFlagProfileDialog extends DialogFragment
{
	/**
	 * Public no-argument constructor so the framework can recreate the fragment; its input comes
	 * only from the arguments bundle.
	 */
	@Keep
	public AdminFlagProfileDialog() {}

	private void onOkClicked(View v)
	{
		submitFlags();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		// The "tousername" argument serves as both the title and the target of the request. The
		// positive button gets a null listener because its real handler is set in onStart.
		b.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_profile, null))
				.setTitle(getArguments().getString("tousername"))
				.setPositiveButton("Act", null)
				.setNegativeButton(R.string.cancel, null);

		return b.create();
	}

	public void submitFlags()
	{
		// Every radio button is found through getDialog(), so this must run while the dialog is
		// showing.
		boolean notShow = ((RadioButton) getDialog().findViewById(R.id.notshow)).isChecked();
		boolean normal = ((RadioButton) getDialog().findViewById(R.id.normal)).isChecked();
		boolean promote = ((RadioButton) getDialog().findViewById(R.id.promote)).isChecked();
		boolean demote = ((RadioButton) getDialog().findViewById(R.id.demote)).isChecked();

		int m;
		// Maps the selection to the number sent with the request: notshow gives -1, promote gives
		// 2, and normal, demote or nothing checked all give 0.
		if (notShow) m = -1;
		else if (normal) m = 0;
		else if (promote) m = 2;
		else m = 0;

		String username = getArguments().getString("tousername");
		// Only the demote button changes the moderation string; every other choice sends "mixer".
		String moderation = demote ? "demote" : "mixer";

		FlagProfileRequest getShare = new FlagProfileRequest(
				username,
				m,
				moderation
		);

		getShare.setListener(new FlagProfileRequest.FlagProfileListener() {
			@Override
			public void onSuccess() {
				UiUtils.showToast(getActivity(), "Ok", Toast.LENGTH_SHORT);
				// Dismissal happens here, only after the server accepts the request.
				AdminFlagProfileDialog.this.dismiss();
			}

			@Override
			public void onError(String s) {
				UiUtils.showToast(getActivity(), s, Toast.LENGTH_SHORT);
			}
		});

		getShare.send();
	}

	@Override
	public void onStart() {
		super.onStart();

		// replace the positive button's default dismiss behaviour with submitFlags
		AlertDialog d = (AlertDialog)getDialog();
		// The positive button exists only once the dialog has been shown, which is why the
		// listener is set in onStart and not in onCreateDialog; a null dialog skips the rebinding.
		if(d != null)
		{
			AdminFlagProfileDialog me = this;
			Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
			ok.setOnClickListener(v -> me.onOkClicked(v));
		}
	}
}
