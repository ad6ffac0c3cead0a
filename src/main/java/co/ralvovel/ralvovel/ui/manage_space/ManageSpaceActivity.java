/*
 * Frees local storage when this activity opens. onCreate starts a background task that empties the
 * media, pulse, data and ponder caches and then prunes stored contacts. The task holds the
 * activity only weakly, so its before and after steps do nothing if the activity is gone or
 * finishing. When the work is done, it closes the progress dialog, shows a toast and finishes the
 * activity.
 */
package co.ralvovel.ralvovel.ui.manage_space;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import app.cache.ConversationStore;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.MediaCache2;
import app.cache.PonderCache;
import app.cache.PulseCache;
import app.cache.UiUtils;
import app.data.UserProfile;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ManageSpaceActivity extends RalvoVelBaseActivity {

    public static Intent createIntent(Context c) {
        Intent i = new Intent(c, ManageSpaceActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ReduceSpaceTask(this).execute();
    }

    /*
     * Reduce Space Task
     */

    private static class ReduceSpaceTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak so that a slow cleanup does not keep a closed activity in memory.
         */
        private WeakReference<ManageSpaceActivity>  activityRef;

        public ReduceSpaceTask(ManageSpaceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Contacts in a friend state (accepted, or pending in either direction) are kept with
         * lastSeen reset to 0. Any other contact stays only if it has a conversation or is the
         * current user, and is removed otherwise. For example, a non-friend with no conversation
         * who is not the current user is deleted.
         */
        private void reduceSpace() {
            // grab contacts
            Set<UserProfile> profiles = new HashSet<>(ContactCache.getInstance().getContacts().values());
            // The loop walks a copy of the contact values, so removals made inside it do not alter
            // the collection being iterated.
            for (UserProfile profile : profiles) {
                switch(profile.contactStatus){
                    case AcceptedFriend:
                    case PendingFriendIn:
                    case PendingFriendOut:{
                        // reset last seen
                        profile.lastSeen = 0;
                        ContactCache.getInstance().updateContact(profile, false);
                        break;
                    }
                    default: {
                        // keep contacts with a conversation and the current user
                        if(ConversationStore.getInstance().getConversation(profile.username) != null ||
                                ContactCache.getInstance().getCurrentUserId().equals(profile.username))
                        {
                            // reset last seen
                            profile.lastSeen = 0;
                            ContactCache.getInstance().updateContact(profile, false);
                            // Leaves the switch so the removal below is skipped for a contact that
                            // is kept.
                            break;
                        }

                        // delete abandoned contact
                        ContactCache.getInstance().removeContact(profile.username);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            ManageSpaceActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing())
                return;

            if(activity.progressDialog != null)
                activity.progressDialog.show(activity.getSupportFragmentManager(), this.toString());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. All four caches are cleared before the contact pass
            // begins.
            MediaCache2.clearCache();
            PulseCache.getInstance().clearCache();
            DataStore.getInstance().clearCache();
            PonderCache.getInstance().clearCache();
            reduceSpace();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ManageSpaceActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing())
                return;

            if(activity.progressDialog != null)
                activity.progressDialog.finishProgress();

            // Only reached while the activity is still alive, so the toast has a valid context.
            UiUtils.showToast(activity, "Successfully reduced space", Toast.LENGTH_SHORT);
            activity.finish();
        }
    }
}
