/*
 * Sends a moderator flag for a tip: submitFlag maps the checked radio button to a numeric action,
 * then sends a FlagTipTask with the post and comment ids from the dialog arguments. Success closes
 * the dialog and notifies the listener, and failure shows the error text in a short toast.
 */
package tips.ui;

import android.widget.Toast;
import android.widget.RadioGroup;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.pulse.AdminFlagPulseDialog;

import app.cache.UiUtils;
import app.core.AppContext;
import app.network.FlagTipTask;

public class AdminFlagTipsDialog extends AdminFlagPulseDialog {
    @Override
    public void submitFlag() {
        RadioGroup rg = (RadioGroup) getDialog().findViewById(R.id.radioGroup);
        // Stays 0 when the checked id matches none of the four cases, including when nothing is
        // checked, and 0 is still sent.
        int flagAction = 0;

        switch (rg.getCheckedRadioButtonId()) {
            case R.id.mutePost3:
                flagAction = 1;
                break;

            case R.id.mute36:
                flagAction = 2;
                break;

            case R.id.pin:
                flagAction = 3;
                break;

            case R.id.move:
                flagAction = 4;
                break;

            default:
                break;
        }

        String postId = getArguments().getString("pid");
        String commentId = getArguments().getString("cid");
        FlagTipTask task = new FlagTipTask(postId, commentId, flagAction);

        task.setCallback(new FlagTipTask.FlagTipCallback() {
            @Override
            public void onFlagged() {
                dismissAllowingStateLoss();
                if (listener != null)
                    listener.onFlagged();
            }

            @Override
            public void onError(String errMsg) {
                UiUtils.showToast(AppContext.context, errMsg, Toast.LENGTH_SHORT);
            }
        });

        task.send();
    }
}
