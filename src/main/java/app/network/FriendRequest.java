/*
 * Posts the current user and the target username to the friend-request endpoint. It builds its own
 * StringRequest in the same way as FormTask: auth headers, 9-second timeout, one retry. When the
 * server answers, ContactCache is updated. An unknown user is added as pending outgoing, a pending
 * incoming request becomes accepted, and any other existing status becomes pending outgoing. The
 * listener hears onSuccess only after the cache change.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.UserProfile;
import app.model.UserRelation;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

/**
 * Sends a friend request, or accepts the other user's pending one. Once the server agrees, the
 * contact becomes a friend (request accepted) or a pending outgoing request.
 */
public class FriendRequest extends BaseRequestTask<String> {
    public interface Callback extends ErrorListener {
        void onSuccess();
    }

    private final String username;
    // The name a new pending contact shows: the one the caller showed, else the username.
    private final String displayName;
    private Callback listener;

    public FriendRequest(String username) {
        // When no shown name is given, the username doubles as the display name.
        this(username, username);
    }

    public FriendRequest(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://service.example/user_friendrequest", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                // The sender comes from ContactCache at the moment the body is built, not when
                // this object is constructed.
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("tousername", username);
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String response) {
        UserProfile contact = ContactCache.getInstance().getContacts().get(username);
        if (contact == null) {
            // A new contact gets displayName, which is the username unless the two-argument
            // constructor gave another.
            ContactCache.getInstance().addContact(new UserProfile(displayName, username, UserRelation.PendingFriendOut));
        } else {
            // Only PendingFriendIn becomes AcceptedFriend. Any other status, whatever it was,
            // becomes PendingFriendOut.
            contact.contactStatus = contact.contactStatus == UserRelation.PendingFriendIn ? UserRelation.AcceptedFriend : UserRelation.PendingFriendOut;
            // The contact is changed in place and then handed back to updateContact.
            ContactCache.getInstance().updateContact(contact, true);
        }
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(Callback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
