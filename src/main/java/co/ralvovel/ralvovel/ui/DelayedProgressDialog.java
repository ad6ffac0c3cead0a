/*
 * A progress spinner that appears only when work lasts longer than 450 ms and, once shown, is kept
 * from vanishing instantly. show records the start time and posts a delayed check instead of
 * displaying. finishProgress records the stop time, cancels that pending check, and removes the
 * fragment either at once (never shown) or after a short delay. Fragment transactions use
 * commitAllowingStateLoss, so adding or removing after state saving does not throw.
 */
package co.ralvovel.ralvovel.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.MediaCache2;

public class DelayedProgressDialog extends DialogFragment {
    /**
     * stopTime stays Long.MAX_VALUE from show until finishProgress. The gap between the two times
     * is the visible span that dismissAfterMinimum checks.
     */
    private long startTime, stopTime;
    private boolean shown;
    /**
     * Null until show is first called, which is how finishProgress detects that nothing was
     * started.
     */
    private Handler handler;
    /**
     * Found in onStart, so it is non-null only once the dialog has actually started.
     * finishProgress uses this to choose the dismissal path.
     */
    private ProgressBar progressBar;
    private String tag;
    private FragmentManager fragmentManager;

    // mandatory empty constructor!
    @Keep
    public DelayedProgressDialog() {
    }

    private void scheduleDismiss() {
        // Used when the dialog was marked shown but onStart has not yet run. It waits 450 ms and
        // then removes it.
        new Handler().postDelayed(this::dismiss, 450);
    }

    /**
     * The minimum is 750 ms from show. A stop 600 ms after show is under that, so dismissal waits
     * a fixed extra 300 ms rather than the remaining 150. A stop at 900 ms dismisses at once.
     */
    private void dismissAfterMinimum() {
        long minimumVisibleTime = 450 + 300;
        long visibleTime = (stopTime - startTime);
         if (visibleTime < minimumVisibleTime) {
            new Handler().postDelayed(this::dismiss, 300);
        } else {
            dismiss();
        }
    }

    private void showAfterDelay() {
        // Runs 450 ms after show and stays hidden if a stop time is already in the past.
        if (stopTime > ChatText.nowMillis()) {
            showDialogFragment();
        }
    }

    private void showDialogFragment() {
        shown = true;
        // If a fragment with this tag is already in the manager, it is shown again rather than
        // adding a second copy.
        DialogFragment prev = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            fragmentManager.beginTransaction().show(prev).commitAllowingStateLoss();
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void dismiss() {
        // Cancels any pending delayed show, then removes this fragment by transaction instead of
        // through DialogFragment's own dismissal.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ProgressDialogNoBackgroundStyle);
        android.view.LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with a null root because the AlertDialog supplies the parent,
        // which is why the InflateParams lint check is suppressed.
        View dialog = inflater.inflate(R.layout.dialog_progress, null);
        builder.setView(dialog);

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // lets not reopen if the dialog is already open
        if (isAdded()) {
            return;
        }

        // Saves the manager and tag, resets the timing state, and defers the actual display by 450
        // ms.
        fragmentManager = manager;
        this.tag = tag;
        startTime = ChatText.nowMillis();
        shown = false;
        stopTime = Long.MAX_VALUE; // sentinel so the delayed show still happens before a stop is recorded
        handler = new Handler();

        handler.postDelayed(this::showAfterDelay, 450);
    }

    /**
     * Returns at once if show was never called. Cancelling the handler drops a still-pending
     * delayed show, so work finishing under 450 ms never displays the dialog.
     */
    public void finishProgress() {
        if (handler == null) {
            return;
        }
        stopTime = ChatText.nowMillis();
        handler.removeCallbacksAndMessages(null);

        if (shown) {
            if(progressBar != null){
                dismissAfterMinimum();
            } else {
                scheduleDismiss();
            }
        }else{
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Finding the bar here marks the dialog as started for finishProgress. The window is then
        // sized to 80×80 dp with a transparent background.
        progressBar = getDialog().findViewById(R.id.progress);

        if (getDialog().getWindow() != null) {
            int height = MediaCache2.dpToPx(getResources(),80);
            int width = MediaCache2.dpToPx(getResources(),80);
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
