/*
 * Holds the discover list in LiveData and fetches it a page at a time with DiscoverUsers tasks.
 * observeUsers creates the LiveData on first call and loads offset 0. refreshUsers fetches from an
 * offset equal to the current count and appends the page. reloadUsers drops the LiveData so a
 * fresh one starts from offset 0. Each task remembers the LiveData it was started for and ignores
 * its result once users has been replaced.
 */
package app.discover;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.CachedValue;
import app.network.DiscoverUsers;

import java.util.ArrayList;

public class DiscoverViewModel extends ViewModel {

    private MutableLiveData<ArrayList<CachedValue>> users;
    /**
     * Set by a failed fetch and cleared by a successful fetch or a reload, so observers can read
     * it when the list is republished.
     */
    public String errorMessage;

    private void fetchPage(String entry, String region, int offset) {
        DiscoverUsers task = new DiscoverUsers(entry, region, offset);
        final MutableLiveData<ArrayList<CachedValue>> target = users;
        task.setListener(new DiscoverUsers.DiscoverUsersListener() {

            @Override
            public void onError(String error) {
                // On error the current list, or an empty one, is set again so observers still
                // receive an update and can check errorMessage.
                if (target != users) {
                    return;
                }
                errorMessage = error;
                users.setValue(users.getValue() == null ? new ArrayList<>() : users.getValue());
            }

            @Override
            public void onLoaded(ArrayList<CachedValue> profiles) {
                if (target != users) {
                    return;
                }
                errorMessage = null;
                // A new list is built, old entries first and then the new page, so observers
                // receive a different object. For example, 20 loaded entries plus 10 fetched give
                // 30.
                ArrayList<CachedValue> new_users = new ArrayList<>();
                new_users.addAll(users.getValue() == null ? new_users : users.getValue());
                new_users.addAll(profiles);
                users.setValue(new_users);
            }
        });
        task.send();
    }

    public LiveData<ArrayList<CachedValue>> observeUsers(String entry, String region) {
        if (users == null) {
            users = new MutableLiveData<>();
            fetchPage(entry, region, 0);
        }
        return users;
    }

    public void refreshUsers(String entry, String region) {
        // For example, with 20 entries loaded the next fetch asks for offset 20.
        int offset = users.getValue() != null ? users.getValue().size() : 0;
        fetchPage(entry, region, offset);
    }

    public LiveData<ArrayList<CachedValue>> reloadUsers(String entry, String region) {
        errorMessage = null;
        users = null;
        return observeUsers(entry, region);
    }

    /**
     * Removes or replaces the first entry whose url matches. The current list is edited in place
     * and no new value is set, so LiveData observers get no notification.
     */
    public void updateUser(CachedValue replace_profile, boolean should_delete) {
        if (users == null || users.getValue() == null) {
            return;
        }

        ArrayList<CachedValue> original_users = users.getValue();
        for (int index = 0; index < original_users.size(); index++) {
            if (original_users.get(index).url.equals(replace_profile.url)) {
                if (should_delete) {
                    original_users.remove(index);
                    return;
                } else {
                    original_users.set(index, replace_profile);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the LiveData with one that already holds the given list; fetches still running for
     * the old LiveData are then ignored.
     */
    public LiveData<ArrayList<CachedValue>> publishUsers(ArrayList<CachedValue> users_list) {
        users = new MutableLiveData<>();
        users.setValue(users_list);
        return users;
    }
}
