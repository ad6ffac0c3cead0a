/*
 * Lists questions that users have reported, with a toolbar segmented control that switches between
 * two lists. Each segment change shows a progress dialog, empties the adapter and observes the
 * ReportedQuestionsViewModel's LiveData for that segment. Results arrive in onQuestionsLoaded,
 * which either fills the adapter or shows the model's error message. Audio played through the
 * adapter is stopped on segment changes and when the activity is destroyed.
 */
package co.ralvovel.ralvovel.ui.questions.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import app.cache.UiUtils;

import viewmodel.ReportedQuestionsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminQuestionsReportedActivity extends RalvoVelBaseActivity
{
    private RecyclerView recyclerView;

    public static Intent createIntent(Context context)
    {
        return new Intent(context, AdminQuestionsReportedActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_questions_reported);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; loadQuestions' observer supplies the real items later.
        recyclerView.setAdapter(new AdminQuestionsAdapter(this, new ArrayList<HashMap<String, String>>(),false));
        setupToolbar();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the adapter's audio before teardown so playback ends together with the screen.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((AdminQuestionsAdapter)recyclerView.getAdapter()).stopAudio();
        }
        super.onDestroy();
    }

    private void setupToolbar()
    {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        SegmentedButtonGroup segmented = ((SegmentedButtonGroup) toolbar.findViewById(R.id.segRepDis));
        segmented.setOnPositionChangedListener(position -> onSegmentChanged(position));
        segmented.setPosition(0, false);
        onSegmentChanged(segmented.getPosition()); // the group tells of changes only; the first segment is loaded here

        toolbar.inflateMenu(R.menu.menu_info);
        findViewById(R.id.menu_info).setOnClickListener(v -> onHelpClick(v));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void onNavigationClick(View v)
    {
        finish();
    }

    private void onSegmentChanged(int position)
    {
        // Position 0 loads with isMutedSegment false and position 1 with true; any other position
        // loads nothing but still stops audio.
        switch (position) {
            case 0:
                loadQuestions(false);
                break;
            case 1:
                loadQuestions(true);
                break;
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((AdminQuestionsAdapter)recyclerView.getAdapter()).stopAudio();
        }
    }
    private void onHelpClick(View v)
    {
        UiUtils.showInfoDialog(this, "How to use",
            "Normal user reported questions will show up here. All Moderator actions are logged, please use responsibly.\n" +
            "\n" +
            "Helper Mods:\n" +
            "Take action on the ones you feel confident about. Skip the ones you're unsure of, so a Global Mod can handle it.\n" +
            "\n" +
            "Global Mods:\n" +
            "Assist in Mod duties & discipline/ban users if necessary.");
    }
    public void loadQuestions(boolean isMutedSegment) {
        // progressDialog is inherited from the base activity; it is finished in onQuestionsLoaded.
        progressDialog.show(getSupportFragmentManager(), toString());
        ((AdminQuestionsAdapter)recyclerView.getAdapter()).updateItems(new ArrayList<HashMap<String, String>>(), isMutedSegment);

        ReportedQuestionsViewModel model = ViewModelProviders.of(this).get(ReportedQuestionsViewModel.class);
        LiveData<ArrayList<HashMap<String, String>>> questions = model.getQuestions(isMutedSegment);
        // Observers this activity already holds on this LiveData are removed first. If
        // getQuestions hands back the same LiveData on a later switch, this keeps a second
        // observer from running onQuestionsLoaded twice for one update.
        questions.removeObservers(this);
        questions.observe(this, createObserver());
    }
    private androidx.lifecycle.Observer<ArrayList<HashMap<String, String>>> createObserver() {
        return results -> onQuestionsLoaded(results);
    }

    private void onQuestionsLoaded( ArrayList<HashMap<String, String>> updatedQuestions)
    {
        progressDialog.finishProgress();

        ReportedQuestionsViewModel model = ViewModelProviders.of(this).get(ReportedQuestionsViewModel.class);
        // Items are replaced only when a list arrives and the model reports no error.
        if (updatedQuestions != null && model.errorMessage == null) {
            ((AdminQuestionsAdapter)recyclerView.getAdapter()).setItems(updatedQuestions);
        }
        else {
            UiUtils.showToast(this, model.errorMessage, Toast.LENGTH_SHORT);
            // Clearing the message stops a later successful load from being treated as a failure.
            model.errorMessage = null;
        }
    }
}
