/*
 * Shows a user's activity stats in three text lines inside a dialog. loadStats first calls
 * showStats(null, true) to show a spinner, then starts a UserStatTask. Its callbacks call
 * showStats again, with the stats or with "--" placeholders on error, but only while the dialog
 * and activity are still alive.
 */
package app.posting;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ProfileConvoBaseDialog;

import app.data.ActivityProfile;
import app.data.Conversation;
import app.network.UserStatTask;

public abstract class ProfileStatsDialog extends ProfileConvoBaseDialog {

    /**
     * A public no-argument constructor lets the framework recreate the dialog fragment.
     */
    public ProfileStatsDialog() {}

    public ProfileStatsDialog(boolean isUser, Conversation convo){
        super(isUser, convo);
    }

    protected void loadStats(String uid) {
        showStats(null, true);

        // Each call starts its own task; earlier tasks are not cancelled, so their results still
        // arrive.
        UserStatTask task = new UserStatTask(uid);
        task.setListener(new UserStatTask.UserStatListener() {
            @Override
            public void onStats(ActivityProfile stats) {
                // async ensure safe if activity destroyed
                if(getActivity() == null || getActivity().isFinishing() || getDialog() == null)
                    return;

                // The guard above is needed because showStats looks up views through getDialog(). If the
                // activity is gone or finishing, the result is dropped.
                showStats(stats, false);
            }

            @Override
            public void onError(String msg) {
                // async ensure safe if activity destroyed
                if(getActivity() == null || getActivity().isFinishing() || getDialog() == null)
                    return;

                // An error shows the stat lines with "--" placeholders instead of leaving the
                // spinner running.
                showStats(null, false);
            }
        });
        task.send();
    }

    protected void showStats(ActivityProfile stats, boolean showWaiting) {
        // getDialog() must be non-null here, and the dialog's layout must contain all four views.
        ProgressBar progress = getDialog().findViewById(R.id.statProgress);
        TextView repView = getDialog().findViewById(R.id.statReputation);
        TextView freqView = getDialog().findViewById(R.id.statThankful);
        TextView trendView = getDialog().findViewById(R.id.statTrend);

        if(showWaiting) {
            repView.setVisibility(View.GONE);
            freqView.setVisibility(View.GONE);
            trendView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            repView.setVisibility(View.VISIBLE);
            freqView.setVisibility(View.VISIBLE);
            trendView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            // Null stats with showWaiting false gives the "--" placeholders; this is how the error
            // path shows up.
            if(stats == null) {
                repView.setText("Reputation: --");
                freqView.setText(": --");
                trendView.setText("Trend: --");
            } else {
                repView.setText("Reputation: " + stats.formatTime());
                freqView.setText(": " + stats.getFrequencyLabel());
                trendView.setText("Trend: " + stats.getMoodEmoji());
            }
        }
    }
}
