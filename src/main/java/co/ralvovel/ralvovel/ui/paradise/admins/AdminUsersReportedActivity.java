/*
 * Shows reported users for moderators in a grid that wraps and centres its items. A three-segment
 * toggle maps to the type strings "reports", "auto" and "monitor". Each change calls loadUsers,
 * which shows progress and starts a fresh ReportedUsers request. Its listener ends the progress
 * and either fills the adapter and scrolls to the top, or empties the adapter and toasts the
 * error. The info button shows fixed help text for each category.
 */
package co.ralvovel.ralvovel.ui.paradise.admins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.reports.ReportedUsersAdapter;
import app.cache.UiUtils;
import app.network.ReportedUsers;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminUsersReportedActivity extends RalvoVelBaseActivity {
    /**
     * loadUsers casts this list's adapter, so the adapter must be set in onCreate before any load.
     */
    private RecyclerView usersList;

    ///////////////////////////////////////////////////////////////////////////
    // UI Callbacks
    ///////////////////////////////////////////////////////////////////////////
    private void onBackClicked(View v) {finish(); }
    private void onInfoClicked(View v) {
        UiUtils.showInfoDialog(this, "How to use",
            "Reports: Profile & Mixer.\n\n" +
            "Ok = Reset count to 0\n" +
            "Done = No Action (4 reports auto hide Mixer profile)\n\n" +
            "iPorno: Auto detected pornography.\n\n" +
            "Ok = No Action\n" +
            "Done = No Action\n\n" +
            "Gallery: Profile Gallery reported.\n\n" +
            "Ok = No Action\n" +
            "Done = No Action\n" +
            "--------------------------------------------------\n" +
            "Auto: Frequent reporting or reported users.\n\n" +
            "Ok = Not show again\n" +
            "Done = Show again after sometime\n" +
            "--------------------------------------------------\n" +
            "Monitor: Admin monitored Users.\n\n" +
            "Ok = No Action\n" +
            "Done = No Action");
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AdminUsersReportedActivity.class);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////
    private void setupToolbar() {
        Toolbar tb = findViewById(R.id.toolbar);

        tb.setNavigationOnClickListener(this::onBackClicked);
        ((SegmentedButtonGroup)tb.findViewById(R.id.segMixerReporting))
            .setOnPositionChangedListener(this::onSegmentChanged);
        ((SegmentedButtonGroup)tb.findViewById(R.id.segMixerReporting)).setPosition(0, false);
        onSegmentChanged(0); // the group tells of changes only; the first segment is loaded here

        tb.inflateMenu(R.menu.menu_info);
        findViewById(R.id.menu_info).setOnClickListener(this::onInfoClicked);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    /**
     * Position 0 loads "reports", 1 loads "auto" and 2 loads "monitor". Any other position falls
     * back to "reports".
     */
    private void onSegmentChanged(int position) {
        switch (position) {
            case 0: loadUsers("reports"); break;
            case 1: loadUsers("auto"); break;
            case 2: loadUsers("monitor"); break;
            default: loadUsers("reports");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    public void loadUsers(String usersType) {
        // Both callbacks end this progress, whether the request succeeds or fails.
        progressDialog.show(getSupportFragmentManager(), toString());

        // A new request object is made for each load and never reused.
        ReportedUsers ru = new ReportedUsers(usersType);
        ru.setListener(new ReportedUsers.ReportedUsersListener() {
            @Override
            public void onLoaded(ArrayList<HashMap<String, String>> mixers) {
                progressDialog.finishProgress();
                ((ReportedUsersAdapter)usersList.getAdapter()).setUsers(mixers);
                // Jumps back to the first item, so a newly chosen list doesn't open at the old
                // scroll offset.
                usersList.scrollToPosition(0);
            }

            @Override
            public void onError(String message) {
                // On error the list is emptied, so users from the previous segment aren't left on
                // screen.
                progressDialog.finishProgress();
                ((ReportedUsersAdapter)usersList.getAdapter()).setUsers(new ArrayList<>());
                UiUtils.showToast(AdminUsersReportedActivity.this, message, Toast.LENGTH_SHORT);
            }
        });
        ru.load();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_users);

        // Items are laid out left to right, wrap onto new lines when a row is full, and are
        // centred within each line.
        FlexboxLayoutManager flm = new FlexboxLayoutManager(this);
        flm.setFlexDirection(FlexDirection.ROW);
        flm.setFlexWrap(FlexWrap.WRAP);
        flm.setJustifyContent(JustifyContent.CENTER);

        usersList = findViewById(R.id.list);
        usersList.setLayoutManager(flm);
        usersList.setAdapter(new ReportedUsersAdapter(this, new ArrayList<>(), true));

        // Setting up the toolbar also loads the first segment, filling the empty adapter.
        setupToolbar();
    }
}
