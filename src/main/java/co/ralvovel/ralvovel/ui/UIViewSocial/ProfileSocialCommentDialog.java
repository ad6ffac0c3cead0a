/*
 * Offers actions on a comment's author: view profile, private message, and block or unblock. Each
 * button forwards the comment to CommentActionListener and then dismisses the dialog, even when no
 * listener is set. The constructor stores the comment, thread owner, category and relation.
 * onStart wires the buttons based on whether the commenter is the current user, whether the
 * comment is anonymous, and whether the current user owns the thread.
 */
package co.ralvovel.ralvovel.ui.UIViewSocial;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;

import app.cache.ContactCache;

import app.data.Message;

import app.model.MessageType;
import app.model.Tab;
import app.model.UserRelation;

public class ProfileSocialCommentDialog extends DialogFragment {
    public interface CommentActionListener {
        void onPrivateMessage(Message comment, MessageType category);
        void onViewProfile(Message comment, UserRelation relation);

        /**
         * mode is the button's label, "Block" or "Unblock", as computed when the dialog started.
         */
        void onBlockToggled(Message comment, MessageType category, String mode);
    }

    private Message comment;
    /**
     * Compared with the current user's id to decide whether the block button is offered.
     */
    private String ownerId;
    private MessageType category;
    private UserRelation origin;
    private CommentActionListener listener;

    @Keep
    public ProfileSocialCommentDialog() {}

    /**
     * These fields are not saved to a Bundle, so a dialog recreated by the system through the
     * no-argument constructor has no comment; onStart checks for this.
     */
    public ProfileSocialCommentDialog(String ownerId, Message cmt, MessageType category, UserRelation origin) {
        this();
        this.ownerId = ownerId;
        this.comment = cmt;
        this.category = category;
        this.origin = origin;
    }

    private void onViewProfileClicked(View view) {
        if (listener != null) {
            listener.onViewProfile(comment, origin);
        }
        dismiss();
    }

    private void onPrivateMessageClicked(View view) {
        if (listener != null) {
            listener.onPrivateMessage(comment, category);
        }
        dismiss();
    }

    private void onToggleBlockClicked(String mode, View view) {
        if (listener != null) {
            listener.onBlockToggled(comment, category, mode);
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated without a parent and attached through the builder; Close has no
        // handler, so it only dismisses.
        builder.setView(inflater.inflate(R.layout.dialog_profile_socialcomment, null))
                .setPositiveButton(R.string.close, null);
        return builder.create();
    }

    public void setListener(CommentActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog recreated through the no-arg constructor has no comment to act on, so close it.
        if (comment == null) {
            dismiss();
            return;
        }
        TextView infoField = getDialog().findViewById(R.id.info);

        Button viewProfileButton = getDialog().findViewById(R.id.viewProfile);
        Button privateMessageButton = getDialog().findViewById(R.id.privateMessage);
        Button toggleBlockButton = getDialog().findViewById(R.id.toggleBlock);

        // The commenter's own comment hides all three buttons, but the anonymity branch that
        // follows can make view-profile visible again.
        if (comment.summary.equals(ContactCache.getInstance().getCurrentUserId())) {
            viewProfileButton.setVisibility(View.GONE);
            privateMessageButton.setVisibility(View.GONE);
            toggleBlockButton.setVisibility(View.GONE);
        }
        // View-profile is offered only for anonymous comments; the info text is set in both
        // branches.
        if (comment.anonymous) {
            infoField.setText("Responses to this post will be non-anonymous (Self).");
            viewProfileButton.setVisibility(View.VISIBLE);
            viewProfileButton.setOnClickListener(this::onViewProfileClicked);
        } else {
            infoField.setText("Responses to this post will be anonymous.");
            viewProfileButton.setVisibility(View.GONE);
        }
        privateMessageButton.setOnClickListener(this::onPrivateMessageClicked);

        // set button label based on it's current toggle state
        if (ownerId.equals(ContactCache.getInstance().getCurrentUserId()) && toggleBlockButton.getVisibility() != View.GONE) {
            // The toggle is offered only to the thread owner, and only if the own-comment check
            // above did not hide it.
            toggleBlockButton.setVisibility(View.VISIBLE);

            Tab tab;
            // Categories other than the three listed use the Pulse tab.
            switch (category) {
                case PulseMessage:
                    tab = Tab.Pulse;
                    break;
                case PonderMessage:
                    tab = Tab.Ponder;
                    break;
                case TipsMessage:
                    tab = Tab.Tips;
                    break;
                default:
                    tab = Tab.Pulse;

            }
            // The primary flag for the tab decides the label, which the click lambda captures; it
            // is recomputed at the next onStart.
            boolean sourceVisibility = ContactCache.getInstance().getProfile(this.comment.summary).hasPrimaryFlag(tab);
            String label = sourceVisibility ? "Unblock" : "Block";

            toggleBlockButton.setOnClickListener(view -> onToggleBlockClicked(label, view));
            toggleBlockButton.setText(label + " User");
        } else {
            toggleBlockButton.setVisibility(View.GONE);
        }
    }
}
