/*
 * Holds the social report list as LiveData for a screen to observe. getReports clears the error,
 * creates the LiveData on first use, and starts a new GetSocialReports request on every call,
 * always returning the same LiveData. On failure, errorMessage is set before an empty list is
 * posted, so an observer can tell an error from an empty result.
 */
package app.admin.reports;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.network.GetSocialReports;

import java.util.ArrayList;
import java.util.HashMap;

public class UserReportsViewModel extends ViewModel {

    public String errorMessage;

    private MutableLiveData<ArrayList<HashMap<String, String>>> reports;

    private LiveData<ArrayList<HashMap<String, String>>> loadReports(boolean adminView) {
        if (reports == null)
            reports = new MutableLiveData<>();

        fetchReports(adminView);

        return reports;
    }

    private void fetchReports(boolean adminView) {
        GetSocialReports getReports = new GetSocialReports(adminView);
        getReports.setListener(new GetSocialReports.Callback() {
            @Override
            public void onReportsLoaded(ArrayList<HashMap<String, String>> reportList) {
                errorMessage = null;
                // setValue must be called on the main thread, so the task has to deliver these
                // callbacks there.
                reports.setValue(reportList);
            }

            @Override
            public void onError(String message) {
                errorMessage = message;
                reports.setValue(new ArrayList<>());
            }
        });
        getReports.execute();
    }

    public LiveData<ArrayList<HashMap<String, String>>> getReports(boolean adminView) {
        errorMessage = null;
        return loadReports(adminView);
    }
}
