/*
 * Activity whose creation only runs the shared base activity's setup, with no layout or state of
 * its own.
 */
package co.ralvovel.ralvovel.ui.profile.featured.ama;

import android.os.Bundle;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

public class ProfileAMAActivity extends RalvoVelBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
