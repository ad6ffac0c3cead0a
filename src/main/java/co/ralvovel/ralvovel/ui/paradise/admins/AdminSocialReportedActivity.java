/*
 * Lists reported conversation posts for moderators. A two-segment toggle picks between loading
 * reports with active false and active true. Each switch calls loadReports, which shows progress,
 * empties the adapter, removes this activity's observers from the previous LiveData and observes
 * the view model's data for the chosen flag. onReportsLoaded then ends the progress and either
 * shows the model's error message or gives the rows to the adapter. Playback in the adapter is
 * stopped after each segment change and before destroy.
 */
package co.ralvovel.ralvovel.ui.paradise.admins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.reports.ReportedConvosAdapter;
import app.admin.reports.UserReportsViewModel;
import app.cache.ContactCache;
import app.cache.UiUtils;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminSocialReportedActivity extends RalvoVelBaseActivity {
    private RecyclerView reportsList;
    /**
     * The current data is kept so its observers can be removed before a different segment is
     * observed.
     */
    private LiveData<ArrayList<HashMap<String, String>>> reportsData;

    ///////////////////////////////////////////////////////////////////////////
    // Observers/Callbacks
    ///////////////////////////////////////////////////////////////////////////
    private void onReportsLoaded(ArrayList<HashMap<String, String>> reports) {
        // Ends the progress dialog that loadReports showed.
        progressDialog.finishProgress();
        // Resolves to the same activity-scoped view model that loadReports used.
        UserReportsViewModel model = ViewModelProviders.of(this).get(UserReportsViewModel.class);

        // A null list and an error message both take the error path. The message is reset so a
        // later delivery isn't taken as another error.
        if (reports == null || model.errorMessage != null) {
            UiUtils.showToast(this, model.errorMessage, Toast.LENGTH_SHORT);
            model.errorMessage = null;
        }
        else {
            ((ReportedConvosAdapter)reportsList.getAdapter()).setItems(reports);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI Callbacks
    ///////////////////////////////////////////////////////////////////////////
    private void onBackClicked(View v) {finish(); }
    private void onInfoClicked(View v) {
        // Special users go to the reported-users screen. Everyone else sees the help text.
        if (ContactCache.isSpecialUser()) {
            startActivity(AdminUsersReportedActivity.createIntent(this));
        }
        else {
            UiUtils.showInfoDialog(this, "How to use",
                "User reported posts will show up here. All Moderator actions are logged, please use responsibly.\n\n" +

                "Helper Mods:\nTake action on the ones you feel confident about. Skip the ones you're unsure of, so a Global Mod can handle it.\n\n" +

                "Global Mods:\nAssist in Mod duties & discipline/ban users if necessary.\n\n" +

                "Guideline (Tips): Posts that are not considered a tip or helpful/inspirational to the community should be removed.\n\n" +
                "Guideline (Ponder): Posts that are not relatable or helpful to the community should be removed.");
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AdminSocialReportedActivity.class);
        return intent;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////
    private Observer<ArrayList<HashMap<String, String>>> createLoadCallback() {
        return this::onReportsLoaded;
    }

    /**
     * Segment 0 loads with active false and segment 1 with active true. Any other position loads
     * nothing, but playback still stops.
     */
    private void onSegmentChanged(int position) {
        switch (position) {
            case 0: loadReports(false); break;
            case 1: loadReports(true); break;
        }

        if (reportsList != null && reportsList.getAdapter() != null) {
            ((ReportedConvosAdapter)reportsList.getAdapter()).stopPlayback();
        }
    }

    private void setupToolbar() {
        Toolbar tb = findViewById(R.id.toolbar);

        tb.setNavigationOnClickListener(this::onBackClicked);
        ((SegmentedButtonGroup)tb.findViewById(R.id.segRepDis))
            .setOnPositionChangedListener(this::onSegmentChanged);
        ((SegmentedButtonGroup)tb.findViewById(R.id.segRepDis)).setPosition(0, false);
        onSegmentChanged(0); // the group tells of changes only; the first segment is loaded here

        tb.inflateMenu(R.menu.menu_info);
        // The info item is looked up through the activity after the menu is inflated into the
        // toolbar.
        findViewById(R.id.menu_info).setOnClickListener(this::onInfoClicked);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    public void loadReports(boolean active) {
        // Each load shows progress, and onReportsLoaded ends it.
        progressDialog.show(getSupportFragmentManager(), toString());

        ((ReportedConvosAdapter)reportsList.getAdapter()).updateItems(new ArrayList<>(), active);

        // Removing the old observers keeps a late delivery from the previous segment off the new
        // list.
        if (reportsData != null) reportsData.removeObservers(this);
        reportsData = ViewModelProviders.of(this)
            .get(UserReportsViewModel.class).getReports(active);
        // LiveData gives a value it already holds to a new observer, so a cached result arrives
        // right away.
        reportsData.observe(this, createLoadCallback());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_paradise);

        reportsList = findViewById(R.id.list);
        reportsList.setLayoutManager(new LinearLayoutManager(this));
        // The list starts empty, and the toolbar setup then loads the first segment.
        reportsList.setAdapter(new ReportedConvosAdapter(this, new ArrayList<>(), false));

        // Runs after the adapter is set, because loading the first segment casts and clears that
        // adapter.
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        // Playback stops before the activity is torn down.
        if (reportsList != null && reportsList.getAdapter() != null) {
            ((ReportedConvosAdapter)reportsList.getAdapter()).stopPlayback();
        }

        super.onDestroy();
    }
}
