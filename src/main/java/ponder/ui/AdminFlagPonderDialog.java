/*
 * Sends a moderator flag for a post. It reads the checked radio button, maps it to a numeric flag
 * type, and builds a FlagPonder request from the "pid" and "cid" arguments. On success it
 * dismisses itself and calls the inherited listener; on failure it shows a short toast.
 */
package ponder.ui;

import android.widget.RadioGroup;
import android.widget.Toast;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.pulse.AdminFlagPulseDialog;

import app.cache.UiUtils;

import app.network.FlagPonder;

import app.core.AppContext;

public class AdminFlagPonderDialog extends AdminFlagPulseDialog {

	@Override
	public void submitFlag() {

		int checkedType = ((RadioGroup) getDialog().findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
		// Stays 0 when no button is checked or the checked id matches no case. For example,
		// checking "pin" gives 3.
		int flagType = 0;

		switch (checkedType) {
			case R.id.move: flagType = 4 ; break ;
			case R.id.pin: flagType = 3 ; break ;
			case R.id.mute36: flagType = 2 ; break ;
			case R.id.mutePost3: flagType = 1 ; break ;
		}

		// PonderAdapter.onReport puts only "pid" into the arguments, so cid is null when the
		// dialog is opened from there.
		String pid = getArguments().getString("pid");
		String cid = getArguments().getString("cid");
		FlagPonder flagPonder = new FlagPonder(pid,cid,flagType);

		flagPonder.setListener(new FlagPonder.FlagPonderListener() {

			@Override
			public void onSuccess() {

				dismissAllowingStateLoss();

				if (listener != null)
					listener.onFlagged();
			}

			@Override
			public void onError(String error) {
				UiUtils.showToast(AppContext.context, error, Toast.LENGTH_SHORT);
			}
		});
		flagPonder.send();
	}
}
