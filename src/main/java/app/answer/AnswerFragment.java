package app.answer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.expanded_conversation_list.ExpandedMultipleMessagesActivity;
import co.ralvovel.ralvovel.ui.questions.admin.AdminQuestionsReportedActivity;
import co.ralvovel.ralvovel.ui.questions.answer.AnswerActivity;
import co.ralvovel.ralvovel.ui.questions.answer.DialogQuestionStats;

import com.google.android.material.snackbar.Snackbar;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.DayStatsTracker;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.model.ActionType;
import app.model.ActivityType;
import app.model.ReadState;

import app.messaging2.BaseListAdapter;

import app.data.Result;
import app.data.Stat;

import app.settings.UserPrefs;

public class AnswerFragment extends app.messaging2.ConversationListFragment implements ListenerHub.NotificationHandler {

    private View statLayout;
    private TextView answeredCountView;
    private TextView thumbsCountView;
    private TextView giftsCountView;

    /** Clicked when the admin button is pressed. Shows the admin tools notice once, then opens the reported questions. */
    private void onSearchFabClick(View v) {
        // Below stored version 182, the first tap only shows the notice and records 182. The
        // reported-questions screen opens from the next tap onward.
        if(UserPrefs.getInstance().getTutorialLastShownVersion() < 182)
        {
            UiUtils.showInfoDialog(getActivity(), "New Admin Tools", "Please read the instructions on how to use the latest admin tools. You can access our secret room in Pulse->Administrator (Top of Pulse).");
            UserPrefs.getInstance().setTutorialLastShownVersion(182);
        }
        else {
            startActivity(AdminQuestionsReportedActivity.createIntent(getActivity()));
        }
    }

    /** Creates the click listener for the get-question button. */
    private View.OnClickListener createGetQuestionClickListener() {
        return view -> requestQuestion(view);
    }

    /** Long time stamp of last question request. */
    private long lastQuestionRequestTime;

    /** Request new question. */
    private void requestQuestion(View v) {
        // Returning here also skips clearing the new-question text at the end of this method. The
        // flag is static, so it is shared by every instance.
        if (app.network.FetchQuestionsTask.isLoading)
            //the question is still loading, then just ignore it
            return;
        //only accept the request if the previous question was requested over 1 second ago
        if (lastQuestionRequestTime + 1000 < app.cache.ChatText.nowMillis()) {
            if (CategoryAdapter.countChecked() == 0) {
                app.cache.UiUtils.showInfoDialog(getActivity(),
                        "No Categories Selected", "Please select at least one cateogry.");
            } else {
                // The timestamp is only set when a request is actually sent, so the no-category
                // dialog does not start the one-second window.
                lastQuestionRequestTime = app.cache.ChatText.nowMillis();
                final DelayedProgressDialog progress = new DelayedProgressDialog();
                progress.show(getActivity().getSupportFragmentManager(),
                        toString());
                app.network.FetchQuestionsTask task = new app.network.FetchQuestionsTask(CategoryAdapter.checkedIndexes());
                task.setCallback(new app.network.FetchQuestionsTask.FetchQuestionsCallback() {
                    @Override
                    public void onLoaded() {
                        // The callback can arrive after the fragment is detached, which leaves no
                        // activity for UI work.
                        if(getActivity() == null)
                            return;
                        // UI work is posted to the main thread whatever thread delivers the
                        // callback.
                        getActivity().runOnUiThread(() -> showAnswer(progress));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if(getActivity() == null)
                            return;
                        getActivity().runOnUiThread(() -> showMessage(progress, errorMessage));
                    }

                    private void showMessage(DelayedProgressDialog progress, String message) {
                        progress.finishProgress();
                        // A null message or "None" means there are no questions, which gets a
                        // dialog. Any other message is shown as a toast.
                        if (message == null || message.equals("None"))
                            app.cache.UiUtils.showInfoDialog(getActivity(),
                                    "No Questions At This Time",
                                    "Please wait for more messages to become available, or try asking a question of your own :)");
                        else
                            app.cache.UiUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
                    }

                    private void showAnswer(DelayedProgressDialog progress) {
                        progress.finishProgress();
                        // remove new question required badge on bottom tab icon
                        ListenerHub.channelReply(ActionType.Answer, false);
                        // now start answer activity to select question
                        startAnswerActivity();
                    }

                });
                task.send();
            }
        } else {
            app.cache.UiUtils.showInfoDialog(getActivity(),
                    "Please Try Again",
                    "Requested for a question less than one second ago. Please do take your " +
                            "time answering the questions helpfully :)");
        }

        // when tapped question button, below new question notify text field need to be cleared
        UserPrefs.getInstance().setNewAnswerQuestion(false);
        newQuestionText.setVisibility(View.GONE);
    }

    /** Clicked when an item in the list is clicked.*/
    private void onItemClicked(AdapterView<?> l, View v, int position, long id) {
        // The header added in onCreateView makes the list wrap its adapter in a
        // HeaderViewListAdapter, so the real adapter has to be unwrapped before use.
        AnswerListAdapter adapter = ((AnswerListAdapter) ((HeaderViewListAdapter) ((ListView) l)
                .getAdapter()).getWrappedAdapter());
        // the first list position is the header
        position--;
        app.data.Conversation convo = adapter.getItem(position);
        if(UserPrefs.getInstance().isBadgingAnswer())
        {
            UserPrefs.getInstance().setBadgingAnswer(false);
            ListenerHub.channelReply(ActionType.Answer, false);
        }
        if(convo != null)
        {
            Intent i;
            String senderId = ChatText.sliceAfterColon(convo.username);
            List<?> pulls = app.cache.ConversationStore.getInstance().getPulledConversations(senderId);
            // A sender with exactly one pulled conversation goes straight to it and has it marked
            // read. Otherwise the expanded list for that sender id opens and nothing is marked.
            if (pulls.size() == 1) {
                app.cache.ConversationStore.getInstance()
                        .setReadState(convo.username, ReadState.Read);
                i = ConvoViewWorldActivity.createIntent(getActivity(), convo.username);
            } else {
                i = ExpandedMultipleMessagesActivity.createIntent(getActivity(), senderId, false);
            }
            startActivity(i);
        }
    }

    /** Refreshes the list adapter and updates the empty list message's visibility. */
    private void updateEmptyState() {
        BaseListAdapter adapter = ((BaseListAdapter) ((HeaderViewListAdapter) messageList.getAdapter()).getWrappedAdapter());
        adapter.refresh();
        // Emptiness comes from the store's pulled key count, not the adapter's row count.
        if(app.cache.ConversationStore.getInstance().getPulledKeyCount() == 0)
        {
            // The 200 dp top padding places the empty message below the list header.
            emptyView.setPadding(0, MediaCache2.dpToPx(getResources(), 200), 0, 0);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** The text view telling that a new question is available. */
    private TextView newQuestionText;

    /** Shows or hides the new question text. */
    private void setNewQuestionVisible(boolean show) {
        newQuestionText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Clicked when the UNDO action of the "Question Declined" snackbar is pressed.
     * Opens the pending conversation.
     */
    private void openCurrentConversation(View v) {
        if (ConversationStore.getInstance().pendingConversation != null) {
            final String key = ConversationStore.getInstance()
                    .takePendingKey();
            //remove the new-question badge
            ListenerHub.channelReply(app.model.ActionType.Answer, false);
            startActivity(ConvoViewWorldActivity.createIntent(getActivity(), key));
        }
    }

    /** Shows the "Question Declined" snackbar with an undo action. */
    private void showDeclinedSnackbar() {
        Snackbar.make(getView(), "Question Declined",
                Snackbar.LENGTH_LONG)
                .setAction("UNDO", v -> openCurrentConversation(v))
                .show();
    }

    /** Scrolls to the top of the conversation list. */
    private void scrollListToTop() {
        messageList.smoothScrollToPosition(0);
    }

    /** Called when the "Helped/Thumbs up/Gifts" stats are clicked. Shows the question stats dialog. */
    private void showQuestionStats(View v) {
        new DialogQuestionStats().show(
                getActivity().getSupportFragmentManager(), "DialogQuestionStats"
        );
    }

    /** Shows the search fab unless the list is empty and the fab's tag is not "1". */
    private void updateListVisibility() {
        final boolean isListEmpty =
                ((HeaderViewListAdapter)messageList
                        .getAdapter())
                        .getWrappedAdapter()
                        .getCount() <= 0;
        // A fab tag of "1" keeps the fab visible even when the list is empty.
        final boolean shouldShowList = !isListEmpty || searchFab.getTag().equals("1");

        searchFab.setVisibility(shouldShowList ? View.VISIBLE : View.GONE);
    }

    /** Display the number of answers with stats. */
    private void updateStatsText() {
        Stat stat = DayStatsTracker.getInstance().getTodayStats();
        if(answeredCountView != null)
            answeredCountView.setText("Helped: "+stat.answered);
        if (thumbsCountView != null)
            thumbsCountView.setText(": " + stat.thumbUps);
        if(giftsCountView != null)
            giftsCountView.setText("Gifts: " + stat.gifts);
        //attach a click listener for the statistics button
        statLayout.setOnClickListener(v -> showQuestionStats(v));
    }

    // region Overrides
    @Override
    protected void cancelSearch() {
        setFavoriteIcon(false);
        // Each mode swaps in a new adapter over a fresh Result instead of changing the current
        // one.
        messageList.setAdapter(new AnswerListAdapter(getActivity(), new Result()));
    }

    @Override
    protected void toggleFavorites() {
        setFavoriteIcon(true);
        messageList.setAdapter(new AnswerListAdapter(getActivity(),
                new Result(true, null)));
    }

    @Override
    protected void search(String query) {
        // A null or empty query searches with a null query and turns the favorite icon off.
        boolean isValidQuery = query != null && !query.isEmpty();
        setFavoriteIcon(isValidQuery);
        messageList.setAdapter(new AnswerListAdapter(getActivity(),
                new Result(false, isValidQuery ? query : null)));
    }
    // endregion

    // region Notification Handlers
    @Override
    public void clear() {
        if(getActivity() != null &&  messageList != null
                && !ConversationStore.getInstance().ready) {
            getActivity().runOnUiThread(this::updateEmptyState);
        }
    }

    @Override
    public void close() {
        // The handler can fire while the view is gone, and it is only unregistered in
        // onDestroyView.
        if(getActivity() == null ||  getView() == null || messageList == null)
            return;
        getActivity().runOnUiThread(this::scrollListToTop);
    }

    /** Creates the click listener for the list items. */
    public AdapterView.OnItemClickListener createItemClickListener() {
        return (l, v, position, id) -> onItemClicked(l, v, position, id);
    }

    /** Opens the answer activity, starting from the center of the get-question button. */
    public void startAnswerActivity() {
        if (getView() == null)
            return;
        View btnGetQuestion = getView().findViewById(R.id.btnGetQuestion);
        // This is the button centre in parent coordinates. Width is halved with integer division
        // before the float add. For example, getX 100.0 and width 301 give 100 + 150 = 250.
        final int rootX = (int) (btnGetQuestion.getX() + btnGetQuestion.getWidth() / 2);
        final int rootY = (int) (btnGetQuestion.getY() + btnGetQuestion.getHeight() / 2);

        // open answer activity
        startActivity(AnswerActivity.createIntent(getActivity(), rootX, rootY));
        // Passing 0, 0 suppresses the default activity transition.
        getActivity().overridePendingTransition(0, 0);
    }
    // endregion

    // region Android UI

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Construct the header for the list.
        View header = inflater.inflate(
                R.layout.fragment_question_answer, null, false);

        // header variables setup
        answeredCountView = header.findViewById(R.id.statAnswered);
        thumbsCountView = header.findViewById(R.id.statThumbs);
        giftsCountView = header.findViewById(R.id.statGifts);
        statLayout = header.findViewById(R.id.statLayout);

        Button btnAdmin = header.findViewById(R.id.btnAdmin);
        btnAdmin.setVisibility(ContactCache.isAdmin() ? View.VISIBLE : View.GONE);
        btnAdmin.setOnClickListener(this::onSearchFabClick);

        //setup the click listener for the 'Get New Question' button
        Button btnGetQuestion = header.findViewById(R.id.btnGetQuestion);
        btnGetQuestion.setOnClickListener(createGetQuestionClickListener());
        // This resets on every view creation, so the first tap after returning is never throttled.
        lastQuestionRequestTime = 0;

        //create the grid adapter for the list
        CategoryAdapter gridAdapter = new CategoryAdapter(getActivity(), btnGetQuestion);
        // Categories are laid out as a vertical grid of three columns.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);

        //init the grid view
        RecyclerView gridView = (RecyclerView)header.findViewById(R.id.gridCategories);
        gridView.setLayoutManager(manager);
        gridView.setAdapter(gridAdapter);

        //add the header view and bind the adapter to the existing list
        messageList.addHeaderView(header, container, false);
        messageList.setAdapter(new AnswerListAdapter(getActivity(), new Result()));
        messageList.setOnItemClickListener(
                createItemClickListener()
        );

        // set placeholder text for answer tab
        emptyView.setText(getResources()
                .getString(R.string.emptyanswermessage));

        this.headerMode = true;
        this.favoritesMode = false;

        // A count of 1 means only the header row, with no conversations.
        if(messageList.getAdapter().getCount() == 1)
        {
            emptyView.setPadding( 0, MediaCache2.dpToPx(getResources(), 200), 0,0);
            emptyView.setVisibility(View.VISIBLE);
        }
        //enable or disable the button depending on the current checked list
        btnGetQuestion.setEnabled(CategoryAdapter.countChecked() == 0 ? false : true);

        // init new question text field
        newQuestionText = header.findViewById(R.id.newQuestionTextView);
        // hide the new question notify text field if new question notify is close
        newQuestionText.setVisibility(
                UserPrefs.getInstance().isNewAnswerQuestion() ?
                        View.VISIBLE : View.GONE
        );
        // This registration is paired with the null reset in onDestroyView, so the hub never calls
        // back into a destroyed view.
        ListenerHub.setNotificationHandler(this);

        //set the current key for the superclass
        this.currentKey = "FragmentAnswer";

        return view;
    }

    @Override
    public void onDestroyView() {
        ListenerHub.setNotificationHandler(null);
        super.onDestroyView();
    }

    /** Called when the user comes back to questions tab. */
    @Override
    public void onResume() {
        super.onResume();
        // Set again here: an admin who has just registered sees the button without a restart.
        getView().findViewById(R.id.btnAdmin).setVisibility(ContactCache.isAdmin() ? View.VISIBLE : View.GONE);
        updateStatsText();
        updateListVisibility();

        // cancel the new question available notification
        NotificationManager mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the enum constant's string form. It only cancels
        // a notification posted under that same id.
        mNotificationManager.cancel(ActivityType.WorldAnonymousMessage_NotAnswered.toString().hashCode());
    }

    // endregion

    // region ListenerHub.NotificationHandler

    @Override
    public void reset() {
        // A declined question with no activity or view attached is dropped without showing the
        // snackbar.
        if(getActivity() == null || getView() == null)
            return;
        getActivity().runOnUiThread(this::showDeclinedSnackbar);
    }

    @Override
    public void setEnabled(boolean hasNewQuestions) {

        getActivity().runOnUiThread(() -> setNewQuestionVisible(hasNewQuestions));
    }
}
