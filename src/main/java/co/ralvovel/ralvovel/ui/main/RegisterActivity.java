/*
 * Hosts the registration dialog for its whole life. onCreate shows a non-cancellable
 * RegisterDialog once, and a fragment lifecycle callback finishes the activity when that dialog is
 * destroyed for good. onActivityResult hands a Google sign-in result back to the dialog, found by
 * the same tag it was shown with.
 */
package co.ralvovel.ralvovel.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.model.AgeRange;
import app.model.GenderFilter;

/**
 * Registration screen MainActivity starts when no account exists: it hosts RegisterDialog and
 * closes once the dialog is done (not when it is only recreated).
 */
public class RegisterActivity extends RalvoVelBaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, RegisterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered with recursive set to false, so only fragments of this
        // manager are watched. A dialog destroyed during rotation is skipped through
        // isChangingConfigurations, because the manager rebuilds it and the activity must stay.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof RegisterDialog && !isChangingConfigurations()) finish();
            }
        }, false);
        // After a recreation the fragment manager restores the dialog itself, so showing it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            RegisterDialog dialog = new RegisterDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RegisterDialog");
        }
    }

    /** The dialog starts Google sign-in on this activity (request 101): a signed-in account registers. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RegisterDialog dialog = (RegisterDialog) getSupportFragmentManager().findFragmentByTag("RegisterDialog");
        // Only a successful sign-in acts: the account's display name and id register with the All
        // gender and age filters. A failed task has no listener attached, and a missing dialog
        // skips the result altogether.
        if (requestCode == 101 && dialog != null) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account ->
                    dialog.startRegistration(account.getDisplayName(), account.getId(), GenderFilter.All, AgeRange.All));
        }
    }
}
