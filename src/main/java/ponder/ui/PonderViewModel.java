/*
 * Keeps a paged list of ponder posts in LiveData, fetching pages with FetchPostsTask and appending
 * each page to what is already loaded. Refreshing swaps in a new LiveData object. Each request
 * remembers the object it was started for and ignores its result if that object has since been
 * replaced. errorMessage is set on failure and cleared on success or refresh.
 */
package ponder.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.PonderPost;
import app.network.FetchPostsTask;

import java.util.ArrayList;

public class PonderViewModel extends ViewModel {

	public String errorMessage;
	private MutableLiveData<ArrayList<PonderPost>> pondersData;

	private void loadPonders(String scope, String category, int offset) {
		FetchPostsTask task = new FetchPostsTask(scope, category, offset);
		// Captured so that responses arriving after refreshPonders or setPonders are dropped
		// instead of being merged into the new list.
		final MutableLiveData<ArrayList<PonderPost>> target = pondersData;
		task.setCallback(new FetchPostsTask.FetchPostsListener() {
			@Override
			public void onError(String error) {

				if (target != pondersData) {
					return;
				}
				errorMessage = error;
				// Sets the current list again, or an empty one, so observers fire and can read
				// errorMessage.
				pondersData.setValue(pondersData.getValue() == null ? new ArrayList<>() : pondersData.getValue());
			}

			@Override
			public void onLoaded(ArrayList<PonderPost> result) {

				if (target != pondersData) {
					return;
				}
				errorMessage = null;
				ArrayList<PonderPost> combined = new ArrayList<>();
				// When no value is set, combined adds itself while still empty, so nothing is
				// added.
				combined.addAll(pondersData.getValue() == null ? combined : pondersData.getValue());
				combined.addAll(result);
				pondersData.setValue(combined);
			}
		});

		task.send();
	}

	public LiveData<ArrayList<PonderPost>> getPonders(String scope, String category) {
		if (pondersData == null) {
			pondersData = new MutableLiveData<>();
			loadPonders(scope, category, 0);
		}
		return pondersData;
	}

	public void loadMorePonders(String scope, String category) {
		// The offset is the number of posts already loaded: with 20 loaded, the next request
		// starts at 20. getPonders or setPonders must have run first.
		loadPonders(scope, category, pondersData.getValue() != null ? pondersData.getValue().size() : 0);
	}

	/**
	 * Observers of the old LiveData get no further updates and must observe the returned one.
	 */
	public LiveData<ArrayList<PonderPost>> refreshPonders(String scope, String category) {
		errorMessage = null;
		pondersData = null;
		return getPonders(scope, category);
	}

	public LiveData<ArrayList<PonderPost>> setPonders(ArrayList<PonderPost> ponders) {
		pondersData = new MutableLiveData<>();
		pondersData.setValue(ponders);
		return pondersData;
	}
}
