/*
 * Shows a user's astrological sign and personality-test result, and lets the signed-in user edit
 * both. onCreate resolves which profile to show, fills the sign spinner, then setupViews wires the
 * test button and hands the stored result text to renderPersonality, which parses it and either
 * draws a two-set radar chart or shows N/A. The test runs in ProfilePersonalityTestActivity,
 * started with testRequestCode; its result text comes back as the Intent action and is fed through
 * setupViews again. For one's own profile, leaving by back or home saves any change through
 * ProfileSaveTask, unless an earlier save in this screen failed.
 */
package co.ralvovel.ralvovel.ui.profile.featured;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import b3.ToastHelper;
import b3.SessionManager;
import b3.ProfileJson;
import b3.PersonalityContent;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import d3.AppServices;

import g1.AstroSign;
import g1.UserRole;
import g1.LogCategory;
import g1.PersonalityText;

import i1.ProfileSaveTask;

import java.util.ArrayList;

import k1.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

import d1.Analytics;

import p2.StringSpinnerAdapter;
import p2.RadarMarkerView;

public class ProfilePersonalityActivity extends RalvoVelBaseActivity {

    /**
     * Profile being shown, resolved once in loadProfileFromIntent; it is never null after that
     * because a placeholder is created when the session has none.
     */
    private UserSession profile;
    /**
     * Parsed form of the result currently on screen, replaced on every renderPersonality call;
     * saveProfile serialises it back to text to decide whether anything changed.
     */
    private JSONObject personality;
    private boolean isOwnProfile;
    private TextView astroDetail, personalityShort, testDetail;
    private RadarChart radarChart;
    /**
     * Matched in onActivityResult so that only a result from the test screen reloads the views.
     */
    private int testRequestCode = 701;
    /**
     * Current spinner choice, compared with the stored profile's sign when saving; it stays NONE
     * until the spinner reports a selection.
     */
    private AstroSign astroSign = AstroSign.NONE;
    /**
     * Set when a save attempt reports an error, after which back and home just close the screen
     * instead of trying to save again.
     */
    private boolean saveFailed = false;
    /**
     * True while a chart entry is highlighted, so that clearing the highlight re-renders the full
     * result only once.
     */
    private boolean chartSelected = false;
    /**
     * Upper bound used both to clamp each score in populateRadarData and as the Y axis maximum, so
     * the filled shapes never extend past the outer web.
     */
    private int maxScore= 40;
    private int minScore=0;

    /**
     * The username extra is read by loadProfileFromIntent; a null or empty value there means the
     * signed-in user's own profile.
     */
    public static Intent createIntent(Context context, String username) {
        Intent intent = new Intent(context, ProfilePersonalityActivity.class);
        intent.putExtra("username", username);

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The save action exists only for one's own profile; saveProfile returns early for anyone
        // else's anyway.
        if (isOwnProfile)
            inflater.inflate(R.menu.menu_profile_save, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home mirrors onBackPressed: after a failed save, or on someone else's profile,
                // it closes; otherwise it saves, and the screen closes only once the save succeeds
                // or nothing changed.
                if (saveFailed || !isOwnProfile) {
                    finish();
                } else {
                    saveProfile();
                }

                return true;


            case R.id.menu_profile_save:
                saveProfile();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes the edited sign and personality back only when they differ from the signed-in user's
     * stored profile; every other profile field is copied unchanged from that stored profile into
     * the task.
     */
    private void saveProfile() {

        if (!isOwnProfile)
            return;

        //check if anything needs saving
        UserSession originalProfile = SessionManager.getInstance().getOwnProfile();
        // An empty result is forced to "" so that a cleared personality compares equal to a
        // profile that never had one, instead of to whatever toText yields for an empty object.
        String personalityText= ProfileJson.toText(personality);
        if (personality.length()==0)
            personalityText="";

        // Nothing changed, so the screen closes without a network round trip and without setting
        // RESULT_OK.
        if (originalProfile.astroSign == astroSign && originalProfile.personality.equals(personalityText))
            finish();
        else {

            progressDialog.show(getSupportFragmentManager(), toString());

            ProfileSaveTask saveTask = new ProfileSaveTask(originalProfile.userId,
                    originalProfile.displayName,
                    originalProfile.gender,
                    originalProfile.birthday,
                    originalProfile.location,
                    astroSign,
                    personalityText);

            saveTask.setCallback(new ProfileSaveTask.Callback() {
                @Override
                public void onSaved() {

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // RESULT_OK tells the caller the profile was updated; the screen closes only
                    // on this path.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onError(String message) {

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    ToastHelper.show(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    // The screen stays open after an error so the user can read the toast; this
                    // flag makes the next back or home press close it without retrying.
                    saveFailed = true;
                }
            });

            saveTask.submit();
        }
    }

    @Override
    public void onBackPressed() {

        // Same rule as the home button: back on one's own profile triggers a save, and that save
        // decides whether the screen closes.
        if (saveFailed || !isOwnProfile)
            super.onBackPressed();
        else
            saveProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //if test saved users answers
        if (requestCode == testRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getAction() != null) {

            setupViews(data.getAction()); //reload personality test results
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_personality);

        // Must run first: isOwnProfile, set here, controls whether the spinner is enabled and
        // which controls setupViews shows.
        loadProfileFromIntent();
        setupAstroSpinner(profile.astroSign);
        setupViews(profile.personality);
    }

    /**
     * Launches the same test screen as resumeTest; that screen loads any cached answers itself, so
     * the two paths differ only in the confirmation dialog shown first.
     */
    private void startNewTest(DialogInterface dialogInterface, int i) {

        //launch test
        Intent intent = ProfilePersonalityTestActivity.createIntent(this);
        startActivityForResult(intent, testRequestCode);
    }

    private void showStartTestDialog(View view) {

        AlertDialog helpPopup = new AlertDialog.Builder(this).create();
        helpPopup.setTitle("Start New Test");
        // The question count is read from resources so the message matches the questions the test
        // screen will load.
        helpPopup.setMessage("Test contains "+ PersonalityContent.getQuestionCount(getResources())+" questions, takes about 10 minutes to complete. Your personality result is only used for educational and entertainment purposes at this time. Answering the questions truthfully will give you the most accurate result.");

        helpPopup.setButton(AlertDialog.BUTTON_POSITIVE, "Ready", (dialogInterface, i) -> startNewTest(dialogInterface, i) );

        helpPopup.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (android.content.DialogInterface.OnClickListener) null);
        helpPopup.show();
    }

    private void resumeTest(View view) {

        //launch test
        Intent intent = ProfilePersonalityTestActivity.createIntent(this);
        startActivityForResult(intent, testRequestCode);
    }

    private void loadProfileFromIntent() {

        // Falls back to the signed-in username when no username extra was passed.
        String username = getIntent().getStringExtra("username");

        //use own profile if profile is not found
        if (username == null || username.isEmpty())
            username = SessionManager.getInstance().getUsername();

        //create a default profile if a profile is not found
        if (SessionManager.getInstance().getProfiles().get(username)==null) {

            UserSession userSession = new UserSession(username, UserRole.Stranger);
            SessionManager.getInstance().addProfile(userSession);
        }

        //get profile
        profile = (UserSession) SessionManager.getInstance().getProfiles().get(username);

        // Decides every edit permission on this screen: the spinner, the test button, the more
        // menu and saving.
        isOwnProfile = profile.username.equals(SessionManager.getInstance().getUsername());
    }

    private void setupAstroSpinner(AstroSign preselect) {

        astroDetail = (TextView) findViewById(R.id.astroDetail);
        Spinner spinner = (Spinner) findViewById(R.id.spinnerAstro);
        // Spinner position and AstroSign ordinal are used interchangeably (values()[i] on select,
        // ordinal() on preselect), so this label list must follow the enum's declaration order,
        // with the leading blank at the position the inline comment gives to no sign.
        spinner.setAdapter(new StringSpinnerAdapter(this, R.layout.item_support_spinner_dropdown,
                new String[] { "",
                        AstroSign.Aquarius.getLabel(),
                        AstroSign.Pisces.getLabel(),
                        AstroSign.Aries.getLabel(),
                        AstroSign.Taurus.getLabel(),
                        AstroSign.Gemini.getLabel(),
                        AstroSign.Cancer.getLabel(),
                        AstroSign.Leo.getLabel(),
                        AstroSign.Virgo.getLabel(),
                        AstroSign.Libra.getLabel(),
                        AstroSign.Scorpio.getLabel(),
                        AstroSign.Sagittarius.getLabel(),
                        AstroSign.Capricorn.getLabel()}));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                astroSign = AstroSign.values()[i]; //first position represents no sign
                showAstroDescription(astroSign);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                astroSign = AstroSign.NONE; //default to no sign
                showAstroDescription(astroSign);
            }
        });
        // Selecting the profile's stored sign fires the listener above, which sets astroSign and
        // fills the description.
        spinner.setSelection(preselect.ordinal());
        spinner.setEnabled(isOwnProfile);
    }

    /**
     * Builds two seven-point series from the parsed result keys, one per spoke, and installs them
     * on the chart; getInt throws JSONException for a missing key, which renderPersonality
     * catches.
     */
    private void populateRadarData() throws JSONException {

        ArrayList<RadarEntry> radarEntries1 = new ArrayList<RadarEntry>();
        ArrayList<RadarEntry> radarEntries2 = new ArrayList<RadarEntry>();
        int maxVect = maxScore;
        int minVect = minScore;

        //positive personalities
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("m"))), "Materialistic"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("o"))), "Offbeat"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("t"))), "Thinking"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("i"))), "Interpersonal"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("v"))), "Vital"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("e"))), "Easygoing"));
        radarEntries1.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("s"))), "Sectarian"));

        //opposite personalities
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("a"))), "Ascetic"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("c"))), "Conventional"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("h"))), "Haphazard"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("w"))), "Withholding"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("d"))), "Depressive"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("r"))), "Rigid"));
        radarEntries2.add(new RadarEntry(Math.min(maxVect, Math.max(minVect, personality.getInt("g"))), "Globalistic"));

        // Each entry carries its trait name as data, which the chart's selection listener reads to
        // show that trait's description.
        RadarDataSet set1 = new RadarDataSet(radarEntries1, "M.O.T.I.V.E.S.");
        set1.setColor(getColor(R.color.colorAccent));
        set1.setFillColor(getColor(R.color.colorAccent));
        set1.setDrawFilled(true);
        set1.setFillAlpha(180);
        set1.setLineWidth(2f);
        set1.setDrawHighlightCircleEnabled(true);
        set1.setDrawHighlightIndicators(false);

        // create a dataset and give it a type
        RadarDataSet set2 = new RadarDataSet(radarEntries2, "A.C.H.W.D.R.G. (Opposite)");
        set2.setColor(getColor(R.color.link));
        set2.setFillColor(getColor(R.color.link));
        set2.setDrawFilled(true);
        set2.setFillAlpha(180);
        set2.setLineWidth(2f);
        set2.setDrawHighlightCircleEnabled(true);
        set2.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<IRadarDataSet>();
        sets.add(set1);
        sets.add(set2);

        RadarData data = new RadarData(sets);

        data.setValueTextSize(8f);
        // Numeric labels on the points are turned off; the values show through the marker view
        // when an entry is selected.
        data.setDrawValues(false);
        data.setValueTextColor(getColor(R.color.midTextColor));
        radarChart.setData(data);
        radarChart.invalidate();
    }

    /**
     * Called from onCreate with the stored text and again from onActivityResult with a new result;
     * it rewires the test button, the more menu and the chart each time.
     */
    private void setupViews(String personalityText) {

        if (personalityText == null)
            personalityText= "";

        testDetail = (TextView) findViewById(R.id.testDetail);
        personalityShort = (TextView) findViewById(R.id.personalityShort);
        radarChart = (RadarChart) findViewById(R.id.testChart);

        // Cached answers from an unfinished test turn the button into Resume; the test screen
        // clears that cache when answers are submitted.
        if (AppServices.getInstance().settings.getSavedAnswers().length() == 0) {

            TextView test = (TextView) findViewById(R.id.btnTest);
            test.setText("Start Test");
            findViewById(R.id.btnTest).setOnClickListener(view -> showStartTestDialog(view)
            );
        } else {
            TextView test = (TextView) findViewById(R.id.btnTest);
            test.setText("Resume");
            findViewById(R.id.btnTest).setOnClickListener(view -> resumeTest(view)
            );
        }

        final Spinner spinnerMore = (Spinner) findViewById(R.id.spinnerMore);

        if (isOwnProfile) {

            findViewById(R.id.btnTest).setVisibility(View.VISIBLE);

            // The more menu appears when there is a result to act on, either in the incoming text
            // or already parsed from an earlier render.
            if (personalityText.length() > 0 || (personality != null && personality.length()>0)) {

                spinnerMore.setVisibility(View.VISIBLE);

                ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.personality_more_menu));
                adapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);
                spinnerMore.setAdapter(adapter);

                spinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        Spinner view1 = (Spinner) findViewById(R.id.spinnerMore);
                        switch (view1.getSelectedItem().toString()) {

                            // Clear re-renders with an empty result, which hides the chart and
                            // empties personality, so a later save stores an empty personality.
                            case "Clear":
                                renderPersonality("");
                        } //end switch
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else
                spinnerMore.setVisibility(View.GONE);
        } else {

            // Viewing someone else's profile hides both the test button and the more menu.
            findViewById(R.id.btnTest).setVisibility(View.GONE);
            spinnerMore.setVisibility(View.GONE);
        }

        renderPersonality(personalityText); //display personality results
    }

    private void showAstroDescription(AstroSign astroSign) {

        // Only a real sign gets a numbered link appended; Html.fromHtml turns the anchor into a
        // span, and LinkMovementMethod below makes it clickable.
        String detail = astroSign== AstroSign.NONE ? astroSign.getDescription() : astroSign.getDescription()+" <a href=\""+ astroSign.getLink() +"\">[1]</a>";

        astroDetail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY));
        astroDetail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showPersonalityDescription(String name) {

        personalityShort.setText(name);

        String detail = PersonalityText.fromName(name).getDescription();
        // Html.fromHtml treats plain newlines as whitespace, so they are turned into br tags to
        // keep the paragraph breaks.
        detail = detail.replace("\n", "<br>");
        detail += " <a href=\""+ PersonalityText.fromName(name).getLink() +"\">[2]</a>";

        testDetail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY));
        testDetail.setMovementMethod(LinkMovementMethod.getInstance());
        testDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the result text and either shows N/A with the chart hidden, or shows the computed
     * personality name and redraws the chart; an empty object stands for no result.
     */
    private void renderPersonality(String personalityTest) {

        //load json personality
        personality = ProfileJson.parse(personalityTest);

        if (personality.length() == 0) {

            personalityShort.setText("N/A");
            testDetail.setVisibility(View.GONE);
            radarChart.setVisibility(View.GONE);
        } else try {
            String personalityName= PersonalityContent.getPersonalityName(personality);
            showPersonalityDescription(personalityName);
            radarChart.setVisibility(View.VISIBLE);
            configureChart();
        } catch (Exception ex) {
            personalityShort.setText("N/A");
            testDetail.setVisibility(View.GONE);
            radarChart.setVisibility(View.GONE);
            Analytics.log(LogCategory.Other, "showPersonalityDetail failed");
        }
    }

    /**
     * Styles the web, marker, axes and legend, loads the data and hooks selection; it runs on
     * every successful render, so the chart animates again each time.
     */
    protected void configureChart() throws JSONException {

        radarChart.setRotationEnabled(false);
        radarChart.getDescription().setEnabled(false);
        radarChart.setWebLineWidth(1f);
        radarChart.setWebColor(getColor(R.color.midTextColor));
        radarChart.setWebLineWidthInner(1f);
        radarChart.setWebColorInner(getColor(R.color.midTextColor));
        radarChart.setWebAlpha(100);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MarkerView mv = new RadarMarkerView(this, R.layout.radar_markerview);
        mv.setChartView(radarChart); // For bounds control
        radarChart.setMarker(mv); // Set the marker to the chart

        populateRadarData();
        radarChart.animateXY(1400, 1400, Easing.EaseInOutQuad);

        XAxis xAxis = radarChart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            // Only the first series' trait names label the spokes; both series have seven entries,
            // so index n of each falls on the same spoke.
            private final String[] labels = new String[] {"Materialistic", "Offbeat", "Thinking", "Interpersonal", "Vital", "Easygoing", "Sectarian" };

            @Override
            public String getFormattedValue(float value) {
                // The value passed is the spoke index; the modulo keeps any index from 7 upward
                // inside the array.
                return labels[(int) value % labels.length];
            }
        });
        xAxis.setTextColor(getColor(R.color.midTextColor));

        YAxis yAxis = radarChart.getYAxis();
        // With five forced labels spanning 0 to 40 the rings read 0, 10, 20, 30 and 40.
        yAxis.setLabelCount(5, true);
        yAxis.setTextSize(9f);
        yAxis.setAxisMinimum(minScore);
        yAxis.setAxisMaximum(maxScore);
        yAxis.setDrawLabels(true);
        yAxis.setTextColor(getColor(R.color.midTextColor));

        Legend l = radarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(true);
        l.setXEntrySpace(30f);

        l.setTextColor(getColor(R.color.midTextColor));

        radarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                chartSelected=true;

                // The trait name stored as entry data selects which description is shown, for
                // example Rigid from the second series.
                String name =(String) e.getData();
                showPersonalityDescription(name);
            }

            @Override
            public void onNothingSelected() {

                // Clearing a highlight re-renders from the current parsed result, restoring the
                // overall personality text in place of the single trait description.
                if (chartSelected)
                    renderPersonality(ProfileJson.toText(personality)); //revert back to current result text when no chart is selected

                chartSelected=false;
            }
        });
    }
}
