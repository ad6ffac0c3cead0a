/*
 * Runs the personality questionnaire in pages of six questions, keeping the answers in a map keyed
 * by each question's index as a string. Checking a radio choice records a 0–6 score, then
 * re-evaluates the Next button and the Done menu item. Leaving by back or home saves the partial
 * answers as a draft in UserPrefs, and onCreate reloads that draft on the next launch. Done clears
 * the draft and returns the computed result to the caller as the result Intent's action string.
 * Rotation keeps the questions, answers and page through the saved instance state.
 */
package co.ralvovel.ralvovel.ui.profile.featured.personality;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import app.cache.DeviceInfo;
import app.cache.PersonalityTest;
import app.settings.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import adapter.QuestionAdapter;

public class ProfilePersonalityTestActivity extends RalvoVelBaseActivity {
    private RecyclerView questionList;
    private RadioGroup.OnCheckedChangeListener answerListener;
    private ArrayList<String> questions;
    private HashMap<String, Integer> answers;
    private int currentPage;

    private void submitAnswers() {
        // The draft is emptied first so the caller's button goes back to Start Test.
        UserPrefs.getInstance().cache.setPersonalityTestDict(new JSONObject());
        Intent intent = new Intent(PersonalityTest.calculateResult(answers));
        ProfilePersonalityTestActivity.this.setResult(RESULT_OK, intent);
        ProfilePersonalityTestActivity.this.finish();
    }

    private void updateNextButton() {
        // Question indices for page p run from p*6 to p*6+5, so page 2 checks keys "12" through
        // "17".
        if (answers.containsKey(String.valueOf(currentPage * 6))
            && answers.containsKey(String.valueOf(currentPage * 6 + 1))
            && answers.containsKey(String.valueOf(currentPage * 6 + 2))
            && answers.containsKey(String.valueOf(currentPage * 6 + 3))
            && answers.containsKey(String.valueOf(currentPage * 6 + 4))
            && answers.containsKey(String.valueOf(currentPage * 6 + 5))) {
            // A full page enables Next only before the last page. With 60 questions there are 10
            // pages, so Next works on pages 0 to 8.
            findViewById(R.id.next).setEnabled(currentPage < PersonalityTest.getQuestionCount(getResources()) / 6 - 1);
        } else {
            findViewById(R.id.next).setEnabled(false);
        }

        findViewById(R.id.next).setVisibility(findViewById(R.id.next).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        // Makes onCreateOptionsMenu run again, so Done turns on once every question has an answer.
        invalidateOptionsMenu();
    }

    private void onAnswerChecked(RadioGroup group, int id) {
        // The seven choices map from most negative to most positive onto scores 0 to 6. The
        // group's tag is the question key that updateNextButton looks up.
        if (id == R.id.neg3) {
            answers.put((String) group.getTag(), 0);
        }
        else if (id == R.id.neg2) {
            answers.put((String) group.getTag(), 1);
        }
        else if (id == R.id.neg1) {
            answers.put((String) group.getTag(), 2);
        }
        else if (id == R.id.zero) {
            answers.put((String) group.getTag(), 3);
        }
        else if (id == R.id.plus1) {
            answers.put((String) group.getTag(), 4);
        }
        else if (id == R.id.plus2) {
            answers.put((String) group.getTag(), 5);
        }
        else if (id == R.id.plus3) {
            answers.put((String) group.getTag(), 6);
        }

        updateNextButton();
    }

    private void goToPreviousPage(View v) {
        // There is no bounds check here. updatePageTitle and updateNextButton show each button
        // only when its move is valid.
        currentPage--;
        updatePageTitle();
        ((QuestionAdapter)questionList.getAdapter()).setPage(currentPage);
        questionList.scrollToPosition(0);
    }

    private void goToNextPage(View v) {
        currentPage++;
        updatePageTitle();
        ((QuestionAdapter)questionList.getAdapter()).setPage(currentPage);
        questionList.scrollToPosition(0);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ProfilePersonalityTestActivity.class);
        return intent;
    }

    private void saveAnswers() {
        UserPrefs.getInstance().cache.setPersonalityTestDict(DeviceInfo.mapToJson(answers));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            questions = savedInstanceState.getStringArrayList("questions");
            // The instance state is preferred over the stored draft, so answers given since the
            // last draft save survive rotation.
            answers = (HashMap<String, Integer>)savedInstanceState.getSerializable("questionSaved");
            currentPage = savedInstanceState.getInt("currentPage");
        } else {
            questions = PersonalityTest.getQuestions(getResources());
            try {
                JSONObject o = UserPrefs.getInstance().cache.getPersonalityTestDict();
                Iterator<String> keys = o.keys();

                answers = new HashMap<>();
                // Copies the stored draft into a map. Any failure while reading it starts the test
                // with no answers.
                while (keys.hasNext()) {
                    String key = keys.next();
                    answers.put(key, o.getInt(key));
                }
            } catch (Exception ex) {
                answers = new HashMap<>();
            }

            currentPage = 0;
        }

        setContentView(R.layout.activity_profile_personality_test);
        setupQuestionList();
        updatePageTitle();
    }

    public void setupQuestionList() {
        answerListener = (group, checkedId) -> onAnswerChecked(group, checkedId);
        questionList = findViewById(R.id.questionList);
        questionList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // The adapter shares this same answers map and gets the listener that fills it.
        QuestionAdapter adapter = new QuestionAdapter(questions, answers, currentPage, answerListener);
        questionList.setAdapter(adapter);

        findViewById(R.id.previous).setOnClickListener(this::goToPreviousPage);
        findViewById(R.id.next).setOnClickListener(this::goToNextPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("questions", questions);
        outState.putInt("currentPage", currentPage);
        outState.putSerializable("questionSaved", answers);
        super.onSaveInstanceState(outState);
    }

    public void updatePageTitle() {
        // The page count is the question count divided by six, for example 3/10 with 60 questions.
        // The same text is copied into the page counter view.
        ProfilePersonalityTestActivity.this.setTitle((currentPage + 1) + "/" + PersonalityTest.getQuestionCount(getResources()) / 6);
        ((TextView) ProfilePersonalityTestActivity.this.findViewById(R.id.pageCount)).setText(ProfilePersonalityTestActivity.this.getTitle());
        findViewById(R.id.previous).setEnabled(currentPage > 0);
        findViewById(R.id.previous).setVisibility(findViewById(R.id.previous).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        updateNextButton();
    }

    @Override
    public void onBackPressed() {
        // The draft is saved before leaving, so the profile screen can offer Resume.
        saveAnswers();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile_personality_test, menu);

        MenuItem item = menu.findItem(R.id.menu_profile_personality_done);
        // Done is enabled by the number of answers, not by checking particular keys.
        item.setEnabled(answers.size() >= PersonalityTest.getQuestionCount(getResources()));

        if (item.isEnabled()) {
            SpannableString spanString = new SpannableString(item.getTitle().toString());
            // The title is tinted as well as enabled, so the Done state is visible in the toolbar.
            spanString.setSpan(new ForegroundColorSpan(getColor(R.color.colorAccentDark)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        else {
            SpannableString spanString = new SpannableString(item.getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(getColor(R.color.lightgray)), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Home saves the draft and closes with no result, the same as back.
                saveAnswers();
                ProfilePersonalityTestActivity.this.finish();
                return true;
            case R.id.menu_profile_personality_done:
                submitAnswers();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
