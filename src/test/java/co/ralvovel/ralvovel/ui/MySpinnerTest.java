/*
 * Checks that MySpinner passes a repeated selection of the same position to its listener: a plain
 * Activity hosts a spinner over three strings, and the listener records each position it receives.
 */
package co.ralvovel.ralvovel.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// RalvoVelApplication is not in the build yet, so the plain Application hosts this screenless test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySpinnerTest {
    @Test
    public void choosingTheSelectedItemAgainStillReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AppCompat theme is set before the spinner is built from this activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        MySpinner spinner = new MySpinner(activity, null);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[]{"World", "Friends", "Teens"}));
        List<Integer> chosen = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosen.add(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // A standard Spinner stays silent when the selected position is set again; here the second
        // call with 2 must still add a second entry, giving [2, 2].
        spinner.setSelection(2);
        spinner.setSelection(2);

        assertEquals(List.of(2, 2), chosen);
    }
}
