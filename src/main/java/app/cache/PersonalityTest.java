/*
 * Scores a questionnaire loaded from the PersonalityTest.json asset and turns the answers into
 * fourteen percentage traits and a label. getQuestions or getQuestionCount must run first, because
 * they fill three static collections that calculateResult and axisScore read: the question texts,
 * each question's category letters with their score tokens, and the summed category weights.
 * calculateResult folds each answer into per-letter totals. toResultJson pairs the letters into
 * opposing axes and normalizes them against the sum of all axes. getPersonalityLabel then picks
 * the largest value from that JSON, and the static state is loaded once per process.
 */
package app.cache;

import android.content.res.Resources;
import android.util.Pair;

import app.backup.ErrorLogger;

import app.model.LogTag;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalityTest {

    /**
     * Null until getQuestions runs; calculateResult treats null as not yet loaded.
     */
    private static ArrayList<String> questions = null;
    /**
     * One entry per question, in asset order: the Category string and its space-split Score
     * tokens, matched by position.
     */
    private static ArrayList<Pair<String, String[]>> categoryScores = null;
    /**
     * For each letter, the sum of score × 3 over all questions; axisScore uses it as the
     * denominator. A letter with no entry makes axisScore throw when the null Integer is unboxed.
     */
    private static HashMap<Character, Integer> categoryWeights = null;

    /**
     * Keys of answers are question indices as decimal strings, and a non-numeric key makes
     * parseInt throw. Returns the JSON from toResultJson, or "{}" if questions were never loaded.
     */
    public static String calculateResult(HashMap<String, Integer> answers) {

        if (PersonalityTest.questions == null)
            return new JSONObject().toString();

        HashMap<Character, Integer> scores = new HashMap<>();
        for (String key : answers.keySet()) {

            int qIdx = Integer.parseInt(key);
            // Skips indices beyond the loaded questions, so answers that don't match a loaded
            // question are ignored.
            if (qIdx >= PersonalityTest.questions.size()) continue;
            // Centres the answer on 3: an answer of 5 gives +2, 1 gives −2, and 3 contributes
            // nothing.
            int powerLevel = answers.get(key) - 3;
            String categories = PersonalityTest.categoryScores.get(qIdx).first;
            String[] scores1 = PersonalityTest.categoryScores.get(qIdx).second;
            for (int i = 0; i < scores1.length; i++) {
                char category = categories.charAt(i);
                // An 'x' marks a slot with no category. Its score token is skipped but still
                // consumed by i, so later letters stay aligned.
                if (category == 'x') continue;
                // Example: Category "mx" with Score "2 1" and answer 5 adds 2 × 2 = 4 to m and
                // nothing else.
                if (scores.containsKey(category))
                    scores.put(category, scores.get(category) + (Integer.parseInt(scores1[i]) * powerLevel));
                else
                    scores.put(category, (Integer.parseInt(scores1[i]) * powerLevel));
            }
        }

        return toResultJson(scores);
    }

    private static String toResultJson(HashMap<Character, Integer> card) {

        // Each of the fourteen letters is scored against its opposite letter. Both directions are
        // computed because axisScore is not symmetric.
        double ma = axisScore(card, 'm', 'a');
        double oc = axisScore(card, 'o', 'c');
        double th = axisScore(card, 't', 'h');
        double iw = axisScore(card, 'i', 'w');
        double vd = axisScore(card, 'v', 'd');
        double er = axisScore(card, 'e', 'r');
        double sg = axisScore(card, 's', 'g');

        double am = axisScore(card, 'a', 'm');
        double co = axisScore(card, 'c', 'o');
        double ht = axisScore(card, 'h', 't');
        double wi = axisScore(card, 'w', 'i');
        double dv = axisScore(card, 'd', 'v');
        double re = axisScore(card, 'r', 'e');
        double gs = axisScore(card, 'g', 's');

        // The divisor is the sum of all fourteen axis scores. A magnitude below 1, zero included,
        // is replaced with 1, so the division neither blows up nor divides by zero.
        double total = Arrays.stream(new double[] { ma, oc, th, iw, vd, er, sg, am, co, ht, wi, dv, re, gs }).sum();
        if (Math.abs(total) < 1.0) total = 1.0;

        HashMap<String, Integer> result = new HashMap<>();
        // Each value is its axis score as a percentage of the total, truncated toward zero by the
        // int cast; for example, ma = 0.5 with a total of 2.0 gives 25.
        result.put("m", (int)(ma / total * 100.0));
        result.put("a", (int)(am / total * 100.0));
        result.put("o", (int)(oc / total * 100.0));
        result.put("c", (int)(co / total * 100.0));
        result.put("t", (int)(th / total * 100.0));
        result.put("h", (int)(ht / total * 100.0));
        result.put("i", (int)(iw / total * 100.0));
        result.put("w", (int)(wi / total * 100.0));
        result.put("v", (int)(vd / total * 100.0));
        result.put("d", (int)(dv / total * 100.0));
        result.put("e", (int)(er / total * 100.0));
        result.put("r", (int)(re / total * 100.0));
        result.put("s", (int)(sg / total * 100.0));
        result.put("g", (int)(gs / total * 100.0));

        return DeviceInfo.mapToJson(result).toString();
    }

    /**
     * Takes the letter's own total and, only when the opposite total is negative, adds that
     * total's magnitude, then divides by the two letters' summed weights. Example: m = 4, a = −2
     * and weights 6 and 6 give (4 + 2) / 12 = 0.5 for (m, a). The pair (a, m) gives −2 / 12
     * instead, because m is positive and is not subtracted. Returns 0 when the weights sum to
     * zero.
     */
    private static double axisScore(HashMap<Character, Integer> card, Character one, Character theOther) {

        double den = categoryWeights.get(one) + categoryWeights.get(theOther);

        double num = (card.containsKey(one)) ? card.get(one) : 0;
        num -= (card.containsKey(theOther)) ? ((card.get(theOther) < 0) ? card.get(theOther) : 0) : 0;

        return (den != 0) ? (num / den) : 0;
    }

    /**
     * Needs all fourteen keys; getInt throws JSONException if one is missing or not numeric. The
     * largest value wins, and ties go to the first match in the chain below, in the order m, a, o,
     * c, t, h, i, w, v, d, e, r, s, g.
     */
    public static String getPersonalityLabel(JSONObject json) throws JSONException {

        int m = json.getInt("m");
        int a = json.getInt("a");
        int o = json.getInt("o");
        int c = json.getInt("c");
        int t = json.getInt("t");
        int h = json.getInt("h");
        int i = json.getInt("i");
        int w = json.getInt("w");
        int v = json.getInt("v");
        int d = json.getInt("d");
        int e = json.getInt("e");
        int r = json.getInt("r");
        int s = json.getInt("s");
        int g = json.getInt("g");

        int max = Arrays.stream(new int[]{ m, o, t, i, v, e, s, a, c, h, w, d, r, g }).max().getAsInt();
        if (max == m)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Materialistic", max);
        else if (max == a)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Ascetic", max);
        else if (max == o)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Offbeat", max);
        else if (max == c)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Conventional", max);
        else if (max == t)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Thinking", max);
        else if (max == h)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Haphazard", max);
        else if (max == i)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Interpersonal", max);
        else if (max == w)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Withholding", max);
        else if (max == v)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Vital", max);
        else if (max == d)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Depressive", max);
        else if (max == e)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Easygoing", max);
        else if (max == r)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Rigid", max);
        else if (max == s)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Sectarian", max);
        else if (max == g)
            return String.format(Locale.getDefault(), "%s (Level %d)", "Globalistic", max);
        return "N/A";
    }

    /**
     * Loads the asset on first use; after a failed load the count is 0.
     */
    public static int getQuestionCount(Resources resources) {

        if (PersonalityTest.questions == null)
            PersonalityTest.getQuestions(resources);

        return PersonalityTest.questions.size();
    }

    public static ArrayList<String> getQuestions(Resources resources) {

        // The three collections are created before loading. A load that fails therefore leaves
        // them empty but non-null, and later calls do not retry.
        if (PersonalityTest.questions == null) {
            PersonalityTest.questions = new ArrayList<>();
            PersonalityTest.categoryScores = new ArrayList<>();
            PersonalityTest.categoryWeights = new HashMap<>();

            PersonalityTest.loadQuestions(resources);
        }

        return PersonalityTest.questions;
    }

    private static synchronized void loadQuestions(Resources resources) {

        try {
            StringBuilder fileBuilder = new StringBuilder();
            String line;
            String lineSeparator = System.getProperty("line.separator");
            // Reads the asset with the platform default charset. The lines are joined with the
            // system line separator, with none after the last line.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resources.getAssets().open("PersonalityTest.json")));

            boolean firstLine = true;
            while ((line = bufferedReader.readLine()) != null) {
                fileBuilder.append(firstLine ? "" : lineSeparator).append(line);
                firstLine = false;
            }

            // Expects a top-level array of objects with the string fields Question, Category and
            // Score, where Score holds space-separated integers.
            JSONArray jsnArray = new JSONArray(fileBuilder.toString());
            for (int i = 0; i < jsnArray.length(); i++) {

                JSONObject jsnObject = jsnArray.getJSONObject(i);
                PersonalityTest.questions.add(jsnObject.getString("Question"));

                String categories = jsnObject.getString("Category");
                String[] scores = jsnObject.getString("Score").split(" ");
                int j = 0;
                for (char category : categories.toCharArray()) {
                    if (category != 'x') {
                        // Each non-'x' letter adds its score × 3 to its weight, accumulating
                        // across all questions.
                        if (PersonalityTest.categoryWeights.containsKey(category))
                            PersonalityTest.categoryWeights.put(category, PersonalityTest.categoryWeights.get(category) + (Integer.parseInt(scores[j]) * 3));
                        else
                            PersonalityTest.categoryWeights.put(category, (Integer.parseInt(scores[j]) * 3));
                    }
                    // j advances for 'x' too, which keeps the Score tokens aligned with the
                    // Category positions. A Category with more letters than tokens throws, and the
                    // error is logged below.
                    j++;
                }

                PersonalityTest.categoryScores.add(new Pair<>(categories, scores));
            }

            bufferedReader.close();
        } catch (Exception e) {
            // Questions parsed before the failure stay loaded; the rest are lost.
            ErrorLogger.log(LogTag.Global, "Error parsing PersonalityTest.json: " + e.toString());
        }
    }
}
