/*
 * Offers actions on a post's author: view profile, private message, and hide or unhide their posts
 * in the current tab. Taps forward the post to PostActionListener, which PostViewHolder
 * implements, and then dismiss the dialog. setRetainInstance keeps the fields and listener across
 * configuration changes. onStart picks buttons and labels from the current user, anonymity and the
 * category.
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

import app.data.Post;

import app.model.MessageType;
import app.model.Tab;
import app.model.UserRelation;

public class ProfileSocialPostDialog extends DialogFragment {
    public interface PostActionListener {
        void onViewProfile(Post post, UserRelation origin);
        void onPrivateMessage(Post post, MessageType category);
        void onHideToggled(Post post, Tab tab);
    }

    private Post post;
    private MessageType category;
    private UserRelation origin;
    private PostActionListener listener;

    @Keep
    public ProfileSocialPostDialog() {}

    /**
     * Fields are set only here; setRetainInstance in onCreateDialog keeps them when the activity
     * is recreated.
     */
    public ProfileSocialPostDialog(Post post, MessageType category, UserRelation origin) {
        this();
        this.post = post;
        this.category = category;
        this.origin = origin;
    }

    private void onViewProfileClicked(View view) {
        if (listener != null) {
            listener.onViewProfile(post, origin);
        }
        dismiss();
    }

    private void onPrivateMessageClicked(View view) {
        if (listener != null) {
            listener.onPrivateMessage(post, category);
        }
        dismiss();
    }

    /**
     * tab is the one resolved in onStart from the category.
     */
    private void onToggleHideClicked(Tab tab, View view) {
        if (listener != null) {
            listener.onHideToggled(post, tab);
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Keeps this instance, and with it the post, category, origin and listener, across
        // configuration changes.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_profile_socialpost, null))
                .setPositiveButton(R.string.close, null);
        return builder.create();
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView infoField = getDialog().findViewById(R.id.info);

        Button viewProfileButton = getDialog().findViewById(R.id.viewProfile);
        Button privateMessageButton = getDialog().findViewById(R.id.privateMessage);
        Button toggleHideButton = getDialog().findViewById(R.id.toggleHide);

        // The author's own post hides all three buttons, but the anonymity branch below can show
        // view-profile again.
        if (post.summary.equals(ContactCache.getInstance().getCurrentUserId())) {
            viewProfileButton.setVisibility(View.GONE);
            privateMessageButton.setVisibility(View.GONE);
            toggleHideButton.setVisibility(View.GONE);
        }
        if (post.anonymous) {
            infoField.setText("Responses to this post will be non-anonymous (Self).");
            viewProfileButton.setVisibility(View.VISIBLE);
            viewProfileButton.setOnClickListener(this::onViewProfileClicked);
        } else {
            infoField.setText("Responses to this post will be anonymous.");
            viewProfileButton.setVisibility(View.GONE);
        }
        privateMessageButton.setOnClickListener(this::onPrivateMessageClicked);

        Tab tab;
        // For categories other than these three, onStart returns early, and the hide button gets
        // neither a listener nor a label.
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
                return;
        }
        // set button label based on it's current toggle state
        boolean sourceVisibility = ContactCache.getInstance().getProfile(post.summary).hasSecondaryFlag(tab);
        // This is the same per-tab secondary flag that bindPost checks when deciding to hide a
        // post, so the label shows the state that a tap will reverse.
        String label = sourceVisibility ? "Unhide Posts" : "Hide Posts";

        toggleHideButton.setOnClickListener(view -> onToggleHideClicked(tab, view));
        toggleHideButton.setText(label);
    }
}
