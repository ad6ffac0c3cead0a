package co.ralvovel.ralvovel;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

/**
 * Base of the app's screens: holds the one progress dialog the screens show while they wait.
 */
public class RalvoVelBaseActivity extends AppCompatActivity {
    protected DelayedProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        progressDialog = new DelayedProgressDialog();
        super.onCreate(savedInstanceState);
    }
}
