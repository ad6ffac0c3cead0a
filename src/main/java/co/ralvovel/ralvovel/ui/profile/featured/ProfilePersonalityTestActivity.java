/*
 * Runs the personality questionnaire six questions per page and returns the computed result to its
 * caller. Answers live in a map from question index string to a 0 to 6 score, filled by
 * onAnswerChecked from radio buttons in a QuestionPagerAdapter list; updateNextButton gates paging
 * on the current page being complete and refreshes the menu so Done is enabled only once every
 * question has an answer. Leaving without submitting caches the answers in app settings for a
 * later resume, while submitting clears that cache and returns the result text as the Intent
 * action. Questions, page and answers survive recreation through the saved instance state.
 */
package co.ralvovel.ralvovel.ui.profile.featured;

import android.app.Activity;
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

import b3.ProfileJson;
import b3.PersonalityContent;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import d3.AppServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import p2.QuestionPagerAdapter;

public class ProfilePersonalityTestActivity extends RalvoVelBaseActivity {

    private ArrayList<String> questions;
    /**
     * Keyed by the question's index as a string (the RadioGroup tag), which is why
     * updateNextButton looks up String.valueOf of each index on the page.
     */
    private HashMap<String,Integer> answers;
    private RadioGroup.OnCheckedChangeListener answerListener;
    private RecyclerView questionList;
    private int currentPage;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ProfilePersonalityTestActivity.class);

        return intent;
    }

    private void saveAnswers() {

        // Cached answers make the profile screen show Resume and are read back by onCreate on the
        // next launch.
        AppServices.getInstance().settings.setSavedAnswers(ProfileJson.fromAnswers(answers));
    }

    @Override
    public void onBackPressed() {

        //cache user answers
        saveAnswers();
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                saveAnswers();
                finish();
                return true;

            case R.id.menu_profile_personality_done:
                submitAnswers();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitAnswers() {

        //reset cached answers
        AppServices.getInstance().settings.setSavedAnswers(new JSONObject());

        //pass personality result to parent activity
        setResult(Activity.RESULT_OK, new Intent(PersonalityContent.computeResult(answers)));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile_personality_test, menu);

        MenuItem item = menu.findItem(R.id.menu_profile_personality_done);
        // Done becomes usable only once the number of answered questions reaches the total
        // question count; updateNextButton calls invalidateOptionsMenu so this is re-evaluated
        // after every answer.
        item.setEnabled(answers.size() >= PersonalityContent.getQuestionCount(getResources()));

        //style menu item according to enabled status
        if (item.isEnabled()) {
            SpannableString styled = new SpannableString(item.getTitle().toString());
            styled.setSpan(new ForegroundColorSpan(getColor(R.color.colorAccentDark)), 0, styled.length(), 0);
            item.setTitle(styled);
        } else {
            SpannableString styled = new SpannableString(item.getTitle().toString());
            styled.setSpan(new ForegroundColorSpan(getColor(R.color.lightgray)), 0, styled.length(), 0);
            item.setTitle(styled);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putStringArrayList("questions", questions);
        outState.putInt("currentPage", currentPage);
        // HashMap is Serializable, so the whole answer map is stored as is and cast back in
        // onCreate.
        outState.putSerializable("questionSaved", answers);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity restores its own state and does not reread the settings cache, so
        // answers given since the last cache write are kept.
        if (savedInstanceState != null) {

            questions = savedInstanceState.getStringArrayList("questions");
            answers = (HashMap<String, Integer>) savedInstanceState.getSerializable("questionSaved");
            currentPage = savedInstanceState.getInt("currentPage");

        } else {

            questions= PersonalityContent.getQuestions(getResources());

            try {
                //load cached answers
                JSONObject answersJson = AppServices.getInstance().settings.getSavedAnswers();
                Iterator<String> keysItr = answersJson.keys();
                answers = new HashMap<String, Integer>();

                while (keysItr.hasNext()){
                    String key = keysItr.next();
                    answers.put(key, answersJson.getInt(key));
                }
            } catch (Exception e) {
                answers = new HashMap<String, Integer>(); //create empty answer
            }

            currentPage = 0;
        }


        setContentView(R.layout.activity_profile_personality_test);

        setupQuestionList();
        updatePageState();
    }

    private void onAnswerChecked(RadioGroup group, int buttonResourceId) {

        // Maps the seven buttons to a 0 to 6 scale, so neg3 stores 0, zero stores 3 and plus3
        // stores 6; a changed answer overwrites the earlier value for that question.
        if (buttonResourceId == R.id.neg3)
            answers.put((String) group.getTag(), 0);
        else if (buttonResourceId == R.id.neg2)
            answers.put((String) group.getTag(), 1);
        else if (buttonResourceId == R.id.neg1)
            answers.put((String) group.getTag(), 2);
        else if (buttonResourceId == R.id.zero)
            answers.put((String) group.getTag(), 3);
        else if (buttonResourceId == R.id.plus1)
            answers.put((String) group.getTag(), 4);
        else if (buttonResourceId == R.id.plus2)
            answers.put((String) group.getTag(), 5);
        else if (buttonResourceId == R.id.plus3)
            answers.put((String) group.getTag(), 6);

        updateNextButton();
    }

    public void setupQuestionList() {

        //when an answer to a question is checked
        answerListener = (group, buttonResourceId) -> onAnswerChecked(group, buttonResourceId);

        //question list
        questionList= (RecyclerView) findViewById(R.id.questionList);
        LinearLayoutManager llm = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        questionList.setLayoutManager(llm);

        // The adapter shares the answers map and the listener, so checking a button writes
        // straight into this activity's map.
        QuestionPagerAdapter questionAdapter = new QuestionPagerAdapter(questions, answers, currentPage, answerListener);
        questionList.setAdapter(questionAdapter);

        findViewById(R.id.previous).setOnClickListener(view -> goPrevious(view));
        findViewById(R.id.next).setOnClickListener(view -> goNext(view));
    }

    public void updatePageState()
    {
        // Division binds before string concatenation, so with 42 questions page index 2 shows the
        // title 3/7.
        setTitle((currentPage +1)+"/"+PersonalityContent.getQuestionCount(getResources()) / 6);
        ((TextView)findViewById(R.id.pageCount)).setText(getTitle());


        findViewById(R.id.previous).setEnabled(currentPage > 0);
        findViewById(R.id.previous).setVisibility(findViewById(R.id.previous).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        updateNextButton();
    }

    private void updateNextButton() {

        // Next stays disabled until all six questions on the page are answered; page index 2, for
        // example, needs keys 12 through 17.
        if (!answers.containsKey(String.valueOf((currentPage * 6))))
            findViewById(R.id.next).setEnabled(false);
        else if (!answers.containsKey(String.valueOf((currentPage * 6) + 1)))
            findViewById(R.id.next).setEnabled(false);
        else if (!answers.containsKey(String.valueOf((currentPage * 6) + 2)))
            findViewById(R.id.next).setEnabled(false);
        else if (!answers.containsKey(String.valueOf((currentPage * 6) + 3)))
            findViewById(R.id.next).setEnabled(false);
        else if (!answers.containsKey(String.valueOf((currentPage * 6) + 4)))
            findViewById(R.id.next).setEnabled(false);
        else if (!answers.containsKey(String.valueOf((currentPage * 6) + 5)))
            findViewById(R.id.next).setEnabled(false);
        else
            findViewById(R.id.next).setEnabled(currentPage < (PersonalityContent.getQuestionCount(getResources()) / 6) - 1);

        // A disabled button is made invisible but still takes its space, so the layout does not
        // shift.
        findViewById(R.id.next).setVisibility(findViewById(R.id.next).isEnabled() ? View.VISIBLE : View.INVISIBLE);
        invalidateOptionsMenu();
    }

    private void goNext(View view) {

        // Only reachable when updateNextButton enabled Next, so the page index cannot pass the
        // last page.
        currentPage++;
        updatePageState();

        QuestionPagerAdapter adapter = (QuestionPagerAdapter) questionList.getAdapter();
        adapter.setPage(currentPage);
        questionList.h1(0);
    }

    private void goPrevious(View view) {

        // Previous is enabled only above page 0, so the index never goes negative.
        currentPage--;
        updatePageState();

        QuestionPagerAdapter adapter = (QuestionPagerAdapter) questionList.getAdapter();
        adapter.setPage(currentPage);
        questionList.h1(0);
    }
}
