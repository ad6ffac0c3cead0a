/*
 * Shows one user's zodiac sign and personality test result, and lets the owner change and save
 * them. onCreate resolves the profile from ContactCache and fills the sign spinner and result
 * views. A result is JSON whose fourteen single-letter scores drive a radar chart, while its label
 * drives the text under the chart. The test runs in ProfilePersonalityTestActivity, whose result
 * comes back through onActivityResult and re-binds the views. Back, home and the save item go
 * through saveResults, which sends the sign and result with UpdateBio only when either differs
 * from the cached current contact.
 */
package co.ralvovel.ralvovel.ui.profile.featured.personality;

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

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.DeviceInfo;
import app.cache.PersonalityTest;
import app.cache.UiUtils;

import app.model.LogTag;
import app.model.MotivationType;
import app.model.UserRelation;
import app.model.ZodiacSign;

import app.data.UserProfile;
import app.network.UpdateBio;
import app.settings.UserPrefs;

import adapter.AstroSpinnerAdapter;
import adapter.RadarMarkerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields personality and astro hold the unsaved edits; saveResults compares them with the
 * cached current contact.
 */
public class ProfilePersonalityActivity extends RalvoVelBaseActivity {

    private UserProfile profile;
    private TextView astroDetail;
    private TextView personalityShort;
    private TextView testDetail;
    private RadarChart testChart;
    private boolean isOwnProfile;
    /**
     * Request code matched in onActivityResult to tell a finished test apart from other results.
     */
    private int REQUEST_TEST = 701;

    private JSONObject personality;
    /**
     * Bounds of the radar's value axis; bindRadarData also clamps every score into this range.
     */
    private int maxScore = 40;
    private int minScore = 0;
    private ZodiacSign astro = ZodiacSign.NONE;
    /**
     * Set only after a failed save, so a later back or home press leaves without trying to save
     * again.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * True while the detail text shows a tapped chart point rather than the stored result, so
     * deselecting knows to restore it.
     */
    private boolean previewingAnswer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_personality);

        // loadProfile must run first, because the spinner and result views read profile and
        // isOwnProfile.
        loadProfile();
        setupAstroSpinner(profile.visibility);
        bindPersonalityViews(profile.statusText);
    }

    @Override
    public void onBackPressed() {
        // For the owner this saves, or finishes at once if nothing changed. After a failed save,
        // or for someone else's profile, it just leaves.
        if (!hasUnsavedChanges && isOwnProfile) {
            saveResults();
        } else {
            super.onBackPressed();
        }
    }

    private void loadProfile() {
        // With no username extra the current user's own profile is shown.
        String username = getIntent().getStringExtra("username");
        if (username == null || username.isEmpty()) {
            username = ContactCache.getInstance().getCurrentUserId();
        }

        UserProfile user = (UserProfile) ContactCache.getInstance().getContacts().get(username);
        // An unknown user is added to the cache as a Stranger, so the lookup that follows always
        // finds an entry.
        if (user == null) {
            user = new UserProfile(username, UserRelation.Stranger);
            ContactCache.getInstance().addContact(user);
        }

        profile = (UserProfile) ContactCache.getInstance().getContacts().get(username);
        // Every edit, the save menu and saving depend on this flag.
        isOwnProfile = profile.username.equals(ContactCache.getInstance().getCurrentUserId());
    }

    private void setupAstroSpinner(ZodiacSign sign) {
        astroDetail = findViewById(R.id.astroDetail);
        Spinner spinner = findViewById(R.id.spinnerAstro);
        // Position in this array equals a ZodiacSign ordinal. The listener maps a position back
        // with values()[pos], and setSelection maps the sign forward with ordinal(), so the enum
        // order must match these entries.
        String[] spinnerArray = new String[]{
                "",
                ZodiacSign.Aquarius.getDateRange(),
                ZodiacSign.Pisces.getDateRange(),
                ZodiacSign.Aries.getDateRange(),
                ZodiacSign.Taurus.getDateRange(),
                ZodiacSign.Gemini.getDateRange(),
                ZodiacSign.Cancer.getDateRange(),
                ZodiacSign.Leo.getDateRange(),
                ZodiacSign.Virgo.getDateRange(),
                ZodiacSign.Libra.getDateRange(),
                ZodiacSign.Scorpio.getDateRange(),
                ZodiacSign.Sagittarius.getDateRange(),
                ZodiacSign.Capricorn.getDateRange(),
        };

        AstroSpinnerAdapter adapter = new AstroSpinnerAdapter(
                this,
                R.layout.item_support_spinner_dropdown,
                spinnerArray);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                astro = ZodiacSign.values()[pos];
                showAstroDetail(astro);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                astro = ZodiacSign.NONE;
                showAstroDetail(astro);
            }
        });

        // Selecting the stored sign fires the listener, which sets astro and the detail text.
        spinner.setSelection(sign.ordinal());
        // Other users' signs stay read-only.
        spinner.setEnabled(isOwnProfile);
    }

    private void bindPersonalityViews(String result_json) {
        // A missing result is treated the same as an empty one.
        if (result_json == null) {
            result_json = "";
        }

        testDetail = findViewById(R.id.testDetail);
        personalityShort = findViewById(R.id.personalityShort);
        testChart = findViewById(R.id.testChart);

        // Saved in-progress answers switch the button to Resume. Both paths open the same test
        // screen, which reloads those answers.
        if (UserPrefs.getInstance().cache.getPersonalityTestDict().length() == 0) {
            ((TextView) findViewById(R.id.btnTest)).setText("Start Test");
            findViewById(R.id.btnTest).setOnClickListener(this::showStartTestDialog);
        } else {
            ((TextView) findViewById(R.id.btnTest)).setText("Resume");
            findViewById(R.id.btnTest).setOnClickListener(this::resumeTest);
        }

        Spinner spinnerMore = findViewById(R.id.spinnerMore);
        if (isOwnProfile) {
            findViewById(R.id.btnTest).setVisibility(View.VISIBLE);

            // The More menu appears only when a result exists, either in the given JSON or from an
            // earlier bind.
            if (result_json.length() > 0
                    || (personality != null && personality.length() > 0)) {
                spinnerMore.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, R.layout.support_simple_spinner_dropdown_item,
                        getResources().getStringArray(R.array.personality_more_menu));
                adapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);
                spinnerMore.setAdapter(adapter);

                spinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        String item = ((Spinner) findViewById(R.id.spinnerMore)).getSelectedItem().toString();
                        switch (item) {
                            // Clearing only empties personality and hides the result. The change
                            // is stored when saveResults next runs.
                            case "Clear" -> showPersonality("");
                            default -> {
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                spinnerMore.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.btnTest).setVisibility(View.GONE);
            spinnerMore.setVisibility(View.GONE);
        }

        // Runs last because showPersonality writes into the views found above.
        showPersonality(result_json);
    }

    private void startTestFromDialog(DialogInterface dialogInterface, int which) {
        startActivityForResult(ProfilePersonalityTestActivity.createIntent(ProfilePersonalityActivity.this), REQUEST_TEST);
    }

    private void showStartTestDialog(View v) {
        AlertDialog builder = new AlertDialog.Builder(ProfilePersonalityActivity.this).create();
        builder.setTitle("Start New Test");
        // The question count comes from PersonalityTest, so the dialog matches the test screen's
        // page math.
        builder.setMessage("Test contains " + PersonalityTest.getQuestionCount(getResources()) + " questions, takes about 10 minutes to complete. Your personality result is only used for educational and entertainment purposes at this time. Answering the questions truthfully will give you the most accurate result.");
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "Ready", this::startTestFromDialog);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        builder.show();
    }

    private void resumeTest(View v) {
        ProfilePersonalityActivity.this.startActivityForResult(ProfilePersonalityTestActivity.createIntent(ProfilePersonalityActivity.this), REQUEST_TEST);
    }

    public static Intent createIntent(Context context, String username) {
        Intent intent = new Intent(context, ProfilePersonalityActivity.class);
        intent.putExtra("username", username);
        return intent;
    }

    private void saveResults() {
        if (!isOwnProfile) {
            return;
        }

        UserProfile me = ContactCache.getInstance().getCurrentContact();
        // An empty result is saved as an empty string, not as serialized empty JSON, so it
        // compares equal to a profile that never had a result.
        String json = DeviceInfo.jsonToString(personality);

        if (personality.length() == 0) {
            json = "";
        }

        // If the sign and result match the cached contact, the screen closes with no network call
        // and no RESULT_OK.
        if (me.visibility == astro && me.statusText.equals(json)) {
            ProfilePersonalityActivity.this.finish();
        } else {
            progressDialog.show(ProfilePersonalityActivity.this.getSupportFragmentManager(), ProfilePersonalityActivity.this.toString());
            // UpdateBio sends the whole bio, so the other fields are copied unchanged from the
            // cached current contact.
            UpdateBio updateBio = new UpdateBio(me.displayName, me.aboutMe, me.ageFilter, me.genderFilter, me.friendFilter, astro, json);
            updateBio.setListener(new UpdateBio.BioListener() {
                @Override
                public void onSuccess() {
                    if (progressDialog != null) progressDialog.finishProgress();
                    // RESULT_OK is set only after the server accepts the update.
                    setResult(RESULT_OK);
                    ProfilePersonalityActivity.this.finish();
                }

                @Override
                public void onError(String s) {
                    if (progressDialog != null) progressDialog.finishProgress();
                    UiUtils.showToast(getApplicationContext(), s, Toast.LENGTH_SHORT);
                    // The screen stays open after an error so the user can press save again.
                    hasUnsavedChanges = true;
                }
            });
            updateBio.send();
        }
    }

    private void showPersonalityDetail(String label) {
        personalityShort.setText(label);
        // Newlines become <br> because the text is rendered as HTML. A link to the type's URL is
        // appended as [2].
        String detail = MotivationType.fromLabel(label).getDescription().replace("\n", "<br>") + " <a href=\"" + MotivationType.fromLabel(label).getUrl() + "\">[2]</a>";
        testDetail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes the appended link tappable.
        testDetail.setMovementMethod(LinkMovementMethod.getInstance());
        testDetail.setVisibility(View.VISIBLE);
    }

    private void showAstroDetail(ZodiacSign astro) {
        String detail = astro.getDescription();
        // NONE gets its description with no [1] link.
        if (astro != ZodiacSign.NONE) {
            detail += " <a href=\"" + astro.getUrl() + "\">[1]</a>";
        }

        astroDetail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY));
        astroDetail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showPersonality(String result_json) {
        // Reparsing here replaces personality, so the chart and the save step always use the last
        // result shown.
        personality = DeviceInfo.toJsonObject(result_json);
        if (personality.length() == 0) {
            personalityShort.setText("N/A");
            testDetail.setVisibility(View.GONE);
            testChart.setVisibility(View.GONE);
        } else {
            try {
                String label = PersonalityTest.getPersonalityLabel(personality);
                showPersonalityDetail(label);

                testChart.setVisibility(View.VISIBLE);
                setupRadarChart();
            } catch (Exception ex) {
                personalityShort.setText("N/A");
                testDetail.setVisibility(View.GONE);
                testChart.setVisibility(View.GONE);
                ErrorLogger.log(LogTag.Other, "showPersonalityDetail failed");
            }
        }
    }

    protected void setupRadarChart() throws JSONException {
        testChart.setRotationEnabled(false);
        testChart.getDescription().setEnabled(false);
        testChart.setWebLineWidth(1f);
        testChart.setWebColor(getColor(R.color.midTextColor));
        testChart.setWebLineWidthInner(1f);
        testChart.setWebColorInner(getColor(R.color.midTextColor));
        testChart.setWebAlpha(100);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MarkerView mv = new RadarMarkerView(this, R.layout.radar_markerview);
        // Giving the marker the chart lets it keep its popup inside the chart's bounds.
        mv.setChartView(testChart); // For bounds control
        testChart.setMarker(mv); // Set the marker to the chart

        // Data is bound before the animation and axis setup that follow.
        bindRadarData();

        testChart.animateXY(1400, 1400, Easing.EaseInOutQuad);

        XAxis xAxis = testChart.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            private final String[] labels = new String[] {
                    "Materialistic",
                    "Offbeat",
                    "Thinking",
                    "Interpersonal",
                    "Vital",
                    "Easygoing",
                    "Sectarian"
            };

            @Override
            public String getFormattedValue(float value) {
                // The index wraps with modulo, so value 8 gives 8 % 7 = 1, Offbeat. These are the
                // names of the first data set; the second set shares the same seven positions.
                return labels[(int) value % labels.length];
            }
        });
        xAxis.setTextColor(getColor(R.color.midTextColor));

        YAxis yAxis = testChart.getYAxis();
        // Forcing exactly five labels over the 0–40 axis puts them at 0, 10, 20, 30 and 40.
        yAxis.setLabelCount(5, true);
        yAxis.setTextSize(9f);
        yAxis.setAxisMinimum(minScore);
        yAxis.setAxisMaximum(maxScore);
        yAxis.setDrawLabels(true);
        yAxis.setTextColor(getColor(R.color.midTextColor));

        Legend l = testChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(true);
        l.setXEntrySpace(30f);
        l.setTextColor(getColor(R.color.midTextColor));

        testChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                previewingAnswer = true;
                // Each RadarEntry carries its type name as data, so tapping a point shows that
                // type's description in place of the user's own result.
                showPersonalityDetail((String)e.getData());
            }

            @Override
            public void onNothingSelected() {
                if (previewingAnswer) {
                    // Deselecting after a preview re-parses the current personality. This resets
                    // the detail text to the result currently shown.
                    showPersonality(DeviceInfo.jsonToString(personality));
                }

                previewingAnswer = false;
            }
        });
    }

    /**
     * A missing key makes getInt throw JSONException, which showPersonality catches.
     */
    private void bindRadarData() throws JSONException {
        ArrayList<RadarEntry> entries1 = new ArrayList<RadarEntry>();
        ArrayList<RadarEntry> entries2 = new ArrayList<RadarEntry>();

        // each score is clamped to the chart's axis range
        int m = Math.min(maxScore, Math.max(minScore, personality.getInt("m")));
        entries1.add(new RadarEntry(m, "Materialistic"));
        int o = Math.min(maxScore, Math.max(minScore, personality.getInt("o")));
        entries1.add(new RadarEntry(o, "Offbeat"));
        int t = Math.min(maxScore, Math.max(minScore, personality.getInt("t")));
        entries1.add(new RadarEntry(t, "Thinking"));
        int i = Math.min(maxScore, Math.max(minScore, personality.getInt("i")));
        entries1.add(new RadarEntry(i, "Interpersonal"));
        int v = Math.min(maxScore, Math.max(minScore, personality.getInt("v")));
        entries1.add(new RadarEntry(v, "Vital"));
        int e = Math.min(maxScore, Math.max(minScore, personality.getInt("e")));
        entries1.add(new RadarEntry(e, "Easygoing"));
        int s = Math.min(maxScore, Math.max(minScore, personality.getInt("s")));
        entries1.add(new RadarEntry(s, "Sectarian"));

        int a = Math.min(maxScore, Math.max(minScore, personality.getInt("a")));
        entries2.add(new RadarEntry(a, "Ascetic"));
        int c = Math.min(maxScore, Math.max(minScore, personality.getInt("c")));
        entries2.add(new RadarEntry(c, "Conventional"));
        int h = Math.min(maxScore, Math.max(minScore, personality.getInt("h")));
        entries2.add(new RadarEntry(h, "Haphazard"));
        int w = Math.min(maxScore, Math.max(minScore, personality.getInt("w")));
        entries2.add(new RadarEntry(w, "Withholding"));
        int d = Math.min(maxScore, Math.max(minScore, personality.getInt("d")));
        entries2.add(new RadarEntry(d, "Depressive"));
        int r = Math.min(maxScore, Math.max(minScore, personality.getInt("r")));
        entries2.add(new RadarEntry(r, "Rigid"));
        int g = Math.min(maxScore, Math.max(minScore, personality.getInt("g")));
        entries2.add(new RadarEntry(g, "Globalistic"));

        // set1 and set2 each hold seven entries in matching order, so point k of each set lies on
        // the same spoke.
        RadarDataSet set1 = new RadarDataSet(entries1, "M.O.T.I.V.E.S.");
        set1.setColor(getColor(R.color.colorAccent));
        set1.setFillColor(getColor(R.color.colorAccent));
        set1.setDrawFilled(true);
        set1.setFillAlpha(180);
        set1.setLineWidth(2f);
        set1.setDrawHighlightCircleEnabled(true);
        set1.setDrawHighlightIndicators(false);

        RadarDataSet set2 = new RadarDataSet(entries2, "A.C.H.W.D.R.G. (Opposite)");
        set2.setColor(getColor(R.color.link));
        set2.setFillColor(getColor(R.color.link));
        set2.setDrawFilled(true);
        set2.setFillAlpha(180);
        set2.setLineWidth(2f);
        set2.setDrawHighlightCircleEnabled(true);
        set2.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(set1);
        sets.add(set2);

        RadarData data = new RadarData(sets);
        data.setValueTextSize(8f);
        data.setDrawValues(false);
        data.setValueTextColor(getColor(R.color.midTextColor));

        testChart.setData(data);
        testChart.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TEST) {
            if (resultCode == RESULT_OK) {
                // The test screen passes the result JSON as the Intent's action string, not as an
                // extra.
                if (data != null && data.getAction() != null) {
                    // Re-binding also refreshes the test button: the draft was cleared on submit,
                    // so it reads Start Test again.
                    bindPersonalityViews(data.getAction());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Only the owner gets the save item.
        if (isOwnProfile) {
            inflater.inflate(R.menu.menu_profile_save, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Matches onBackPressed, so the toolbar home button and back behave the same.
                if (!hasUnsavedChanges && isOwnProfile) {
                    saveResults();
                } else {
                    finish();
                }
                return true;
            case R.id.menu_profile_save:
                saveResults();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
