package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.Intent;

import co.ralvovel.ralvovel.R;

import app.model.MessageType;

/**
 * Chat screen of an anonymous world question: the friend chat screen on an existing conversation,
 * whose last "more" button ends the conversation instead of removing a friend.
 */
public class ConvoViewWorldActivity extends ConvoViewFriendsActivity {

    public static Intent createIntent(Context context, String username) {
        Intent intent = new Intent(context, ConvoViewWorldActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("title", context.getString(R.string.anonymous));
        intent.putExtra("creationReason", MessageType.ReplyExisting.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onLast() {
        reportConversation();
    }

    /** Opens a question picked for answering, with how many answered it and whether the asker is new. */
    public static Intent createIntentWithResponses(Context context, String username, int listenCount, boolean newUser) {
        Intent intent = createIntent(context, username);
        intent.putExtra("listenCount", listenCount);
        intent.putExtra("newUser", newUser);
        return intent;
    }
}
