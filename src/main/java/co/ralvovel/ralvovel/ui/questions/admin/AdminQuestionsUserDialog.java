/*
 * Shows a reported question's details to a moderator and offers three actions: open the question
 * to answer it, flag the reporter, or hand the question to a DisciplineListener. onStart reads the
 * "threadID", "reportBy", "reportReason" and "pos" arguments, shows a partly masked reporter ID,
 * wires the buttons and starts the inherited stats loading. answerQuestion opens the conversation
 * straight from ConversationStore when it is already there. Otherwise it fetches first, then
 * repeats the lookup once the fetch completes.
 */
package co.ralvovel.ralvovel.ui.questions.admin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ContactCache;
import app.cache.ConversationStore;

import app.network.FetchQuestionsTask;
import app.network.FlagProfileRequest;

import app.posting.ProfileStatsDialog;

import app.cache.UiUtils;

public class AdminQuestionsUserDialog extends ProfileStatsDialog {
    @Keep
    public AdminQuestionsUserDialog() { }

    public interface DisciplineListener {
        void onDisciplineAction(String key, int position);
    }

    private DisciplineListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only a cancel button is added; the answer, prevent and discipline buttons come from the
        // inflated layout and are wired in onStart.
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_admin_question_user, null))
               .setNeutralButton(R.string.cancel, null);
        return builder.create();
    }

    // Shows only the first half of the reporter's ID.
    private String maskReporter(String reportBy)
    {
        // Integer division keeps the first length/2 characters, rounded down; for example a
        // 7-character ID keeps its first 3, followed by "***".
        String mid = reportBy.substring(0, reportBy.length() / 2) + "***";
        return mid;
    }

    private void onAnswerClick(String key, View v)
    {
        answerQuestion(key);
    }

    private void onPreventClick(String reportId, View v)
    {
        preventReporter(reportId);
    }

    private void onDisciplineClick(String key, int position, View v)
    {
        // Dismisses before notifying; the listener gets the thread key and list position taken
        // from the arguments.
        dismiss();
        if (listener != null) {
            listener.onDisciplineAction(key, position);
        }
    }

    private void onReporterProfileClick(String reporterId, View v)
    {
        // Opens the reporter's profile in AddReport mode. This handler is attached only when
        // ContactCache.isSpecialUser() returns true.
        Intent intent = ProfileActivity.createIntent(getActivity(), ProfileActivity.ProfileMode.AddReport, reporterId);
        getActivity().startActivity(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // All setup is skipped when getDialog returns null.
        final AppCompatDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            final String threadID = getArguments().getString("threadID");
            final String reportBy = getArguments().getString("reportBy");
            String reportReason = getArguments().getString("reportReason");
            int reportPos = getArguments().getInt("pos");

            TextView info = (TextView) alertDialog.findViewById(R.id.info);
            info.setText("Reported by (partially hidden): " + maskReporter(reportBy) +
                "\nReason: " + reportReason);

            alertDialog.findViewById(R.id.btnAnswer).setOnClickListener(v -> onAnswerClick(threadID, v));
            alertDialog.findViewById(R.id.btnPrevent).setOnClickListener(v -> onPreventClick(reportBy, v));
            alertDialog.findViewById(R.id.btnDiscipline).setOnClickListener(v -> onDisciplineClick(threadID, reportPos, v));

            // Without a thread ID no stats are requested, and showStats is called with null
            // instead.
            if (threadID != null) {
                loadStats(ContactCache.firstSegment(threadID));
            } else {
                showStats(null,false);
            }

            if (ContactCache.isSpecialUser()) {
                info.setOnClickListener(v -> onReporterProfileClick(reportBy, v));
            }
        }
    }

    public void answerQuestion(String key)
    {
        // A conversation already in ConversationStore is opened at once, with no network fetch.
        if (ConversationStore.getInstance().getConversation(key) != null) {
            dismiss();
            Intent intent = ConvoViewWorldActivity.createIntent(getActivity(), key);
            getActivity().startActivity(intent);
        }
        else {
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            final FragmentActivity activity = getActivity(); // kept: the dialog may be cancelled before the fetch ends
            progressDialog.show(activity.getSupportFragmentManager(), toString());
            // Only the part of the key before the first underscore is sent; for example the key
            // "abc_42" sends "abc".
            FetchQuestionsTask task = new FetchQuestionsTask("0,1,2,3,4,5", key.split("_")[0]);
            task.setCallback(new FetchQuestionsTask.FetchQuestionsCallback() {
                @Override
                public void onLoaded()
                { activity.runOnUiThread(this::showLoaded); } // called on the task's worker thread
                // The store is checked again after the fetch, because a finished fetch does not
                // ensure this key was loaded. A miss shows a toast instead of opening the screen.
                private void showLoaded()
                {
                    progressDialog.finishProgress();
                    dismiss();
                    if (ConversationStore.getInstance().getConversation(key) != null) {
                        Intent intent = ConvoViewWorldActivity.createIntent(activity, key);
                        activity.startActivity(intent);
                    }
                    else {
                        UiUtils.showToast(activity.getApplicationContext(), "Unable to Answer", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onError(String errMsg)
                { activity.runOnUiThread(() -> showError(errMsg)); }
                // Every fetch error is shown as the question no longer existing; errMsg itself is
                // not displayed.
                private void showError(String errMsg)
                {
                    progressDialog.finishProgress();
                    UiUtils.showToast(activity.getApplicationContext(), "Question no longer exists", Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }
    }

    public void preventReporter(String reporterID) {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        final FragmentActivity activity = getActivity(); // kept: the dialog may be cancelled before the request ends
        progressDialog.show(activity.getSupportFragmentManager(), toString());

        // Flags the reporter's profile with the values 1 and "reportmute". The dialog closes only
        // on success; on error it stays open and errMsg is shown.
        FlagProfileRequest request = new FlagProfileRequest(reporterID, 1, "reportmute");
        request.setListener(new FlagProfileRequest.FlagProfileListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                dismiss();
                UiUtils.showToast(activity.getApplicationContext(), "Reporter Flagged", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String errMsg) {
                progressDialog.finishProgress();
                UiUtils.showToast(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }

    public void setListener(DisciplineListener cb)
    {
        listener = cb;
    }
}
