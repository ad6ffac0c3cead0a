/*
 * Profile dialog for a conversation, built from a fixed layout with one close button and wired up
 * in onStart once the dialog's views exist. The block button shows only for WorldAnonymousSent
 * conversations; stats are hidden for the user's own profile, loaded for the other user's first
 * username segment, or shown empty when no conversation was given.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;

import app.posting.ProfileStatsDialog;

import app.cache.ContactCache;

import app.data.Conversation;

import app.model.ConversationType;

public  class ProfileQuestionDialog extends ProfileStatsDialog {
    public ProfileQuestionDialog(boolean isQuestion, Conversation conversation) {
        super( isQuestion, conversation);
    }

    /**
     * Passes the conversation's username to the listener, when one is set, then dismisses.
     */
    private void onToggleBlockClick(View view) {
        if(listener!=null){
            listener.onBlockUser(convo.username);
        }
        this.dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_convo_question, null))
                .setPositiveButton(R.string.close, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        // Views are looked up here, not in onCreateDialog, because the dialog's content exists
        // only after super.onStart.
        super.onStart();
         Button toggleBlockBtn = this.getDialog().findViewById(R.id.toggleBlock);
        if(this.convo!=null){
            toggleBlockBtn.setOnClickListener(this::onToggleBlockClick);
            toggleBlockBtn.setVisibility(this.convo.type == ConversationType.WorldAnonymousSent?
                    View.VISIBLE: View.GONE);
            if(isSelf){
                getDialog().findViewById(R.id.stat).setVisibility(View.GONE);
            }else {
                this.loadStats(ContactCache.firstSegment(this.convo.username));
            }
        }else {
            this.showStats(null, false);
        }
    }
}
