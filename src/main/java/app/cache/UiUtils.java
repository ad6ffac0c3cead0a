/*
 * Static Android UI helpers: permission requests, toasts and dialogs that avoid finishing
 * activities, screen width, keyboard show and hide, and a gesture-navigation check. Two dialog
 * flows chain private handlers: the account-moved dialog's positive button starts a backup upload
 * behind a progress dialog, and the rate prompt either starts the in-app review flow, falling back
 * to the store page, or records a decline in UserPrefs. When the rate prompt appears depends on
 * the thanked count those handlers set.
 */
package app.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.ralvovel.ralvovel.ui.DelayedProgressDialog;

import com.google.android.play.core.review.ReviewInfo;

import app.core.AppContext;

import app.network.BackupUploadRequest;

import app.backup.ChatBackup;

import app.settings.UserPrefs;

import com.google.android.play.core.review.ReviewManager;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class UiUtils {
    public static int dialogCount = 0;

    /**
     * Returns true only when every permission is already granted, including for an empty array.
     * Otherwise it requests just the missing ones, through the fragment if given or else the
     * activity, and returns false so the caller waits for the result callback; a finishing
     * activity gets false with no request.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, Fragment fragment,
                                                     String[] permissions, int requestCode) {
        if (activity.isFinishing()) {
            return false;
        }

        List<String> needPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }

        if (needPermissions.size() > 0) {
            String[] permissionsReq = new String[needPermissions.size()];
            if (fragment == null) {
                activity.requestPermissions(needPermissions.toArray(permissionsReq), requestCode);
            } else {
                fragment.requestPermissions(needPermissions.toArray(permissionsReq), requestCode);
            }
            return false;
        }

        return true;
    }

    /**
     * A null or empty text shows nothing. A null context or a finishing activity falls back to
     * AppContext.context, and if that is null too no toast appears.
     */
    public static void showToast(Context context, String toast, int length) {
        if (toast != null && toast.length() != 0) {
            if (context != null && (!(context instanceof Activity)
                    || !((Activity) context).isFinishing())) {
                Toast.makeText(context, toast, length).show();
            } else if (AppContext.context != null) {
                Toast.makeText(AppContext.context, toast, length).show();
            }
        }
    }

    /**
     * From API 30 the system-bar insets are taken off the window bounds: 2340 wide with a 126
     * pixel bar on the right gives 2214. Older versions read widthPixels from the display metrics
     * instead.
     */
    public static int getScreenWidth(Activity activity) {
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());
            width = metrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        }

        return width;
    }

    public static void openUri(Uri uri, Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
        }
    }

    /**
     * Needs a focused view to get a window token; with nothing focused the keyboard is left alone.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && activity.getCurrentFocus() != null && !activity.isFinishing()) {
            manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Uses the dialog's focused view, since a dialog has its own window separate from the
     * activity's.
     */
    public static void hideDialogKeyboard(Activity activity, Dialog dialog) {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && dialog.getCurrentFocus() != null && !activity.isFinishing()) {
            manager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static boolean isGestureNavigation(AppCompatActivity activity) {
        boolean gesture = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reads the platform's navigation-mode integer; before API 29 or when that resource is
            // missing the result is false.
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("config_navBarInteractionMode",
                    "integer", "android");
            // mode 2 is gesture navigation
            if (resourceId > 0) {
                gesture = resources.getInteger(resourceId) == 2;
            }
        }

        return gesture;
    }

    /**
     * Shows a progress dialog, uploads ChatBackup.backupData(), and closes the progress dialog on
     * either outcome before showing a done message or a toast with the error. Its parameters
     * mirror a dialog click listener so the button lambda can pass them through.
     */
    private static void startBackup(AppCompatActivity activity, DialogInterface dialog, int which) {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show(activity.getSupportFragmentManager(), activity.toString());
        BackupUploadRequest request = new BackupUploadRequest(ChatBackup.backupData());
        request.setListener(new BackupUploadRequest.BackupUploadListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                showInfoDialog(activity, "Done",
                        "To restore the messages on the new device, go to More->Account->Restore.");
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.finishProgress();
                showToast(activity, "Backup failed: " + errorMessage, Toast.LENGTH_LONG);
            }
        });
        request.send();
    }

    /**
     * On a successful review-info request the review flow is launched; otherwise the market URI is
     * opened, and if that throws, the web store page is opened instead.
     */
    private static void launchReview(ReviewManager rm, Activity activity, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            Task<Void> flow = rm.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(result -> onReviewFinished(result));
        } else {
            try {
                openUri(Uri.parse("market://details?id="
                        + activity.getPackageName()), activity);
            } catch (Exception e) {
                openUri(Uri.parse("http://play.google.com/store/apps/"
                        + "details?id=" + activity.getPackageName()), activity);
            }
        }
    }

    private static void onReviewFinished(Task<Void> task) {
    }

    private static void requestReview(Activity activity, DialogInterface dialog, int which) {
        // Setting the thanked count to 5 before the review starts means neither condition in
        // maybePromptRate, exactly 4 or below 4, holds again, so the prompt stops.
        UserPrefs.getInstance().markAppRated();
        UserPrefs.getInstance().setThankedCount(5);
        ReviewManager rm = com.google.android.play.core.review.ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = rm.requestReviewFlow();
        request.addOnCompleteListener(result -> launchReview(rm, activity, result));
    }

    private static void declineRate(DialogInterface dialog, int which) {
        // Resetting the thanked count to 0 keeps the prompt eligible: it can reappear whenever the
        // open count is a multiple of 151.
        SyncProcessor.syncing = true;
        UserPrefs.getInstance().setThankedCount(0);
    }

    /**
     * Cancelling the dialog is handled the same as pressing No.
     */
    private static void dismissRate(DialogInterface dialog) {
        SyncProcessor.syncing = true;
        UserPrefs.getInstance().setThankedCount(0);
    }

    public static void showMovedDialog(AppCompatActivity activity) {
        // Only a live activity gets the dialog; the positive button starts the backup and the
        // neutral one just closes it.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog moveDialog = new AlertDialog.Builder(activity)
                    .create();
            moveDialog.setTitle("Account has moved");
            moveDialog.setMessage("Did you recently login to this account on another "
                    + "device? Parlora does not support multiple "
                    + "devices currently. "
                    + "Would you like to backup conversations from this "
                    + "device and migrate them to the other device?");
            moveDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Ok, Backup", (dialog, which) -> {
                        startBackup(activity, dialog, which);
                    });
            moveDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    "Not now", (DialogInterface.OnClickListener) null);
            moveDialog.show();
        }
    }

    public static void maybePromptRate(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // Needs usefulness of at least 5, then either a thanked count of exactly 4 or a count
            // below 4 on an open count divisible by 151. With count 0, open number 302 shows the
            // prompt while 300 does not; a count of 5 never does.
            if (UserPrefs.getInstance().getUsefulness() >= 5) {
                if (UserPrefs.getInstance().getThankedCount() == 4
                        || (UserPrefs.getInstance().getThankedCount() < 4
                        && (UserPrefs.getInstance().getNumOpened() % 151 == 0))) {
                    AlertDialog rateDialog = new AlertDialog.Builder(activity)
                            .create();
                    rateDialog.setTitle("Thank You!");
                    rateDialog.setMessage("Would you kindly rate Parlora 5 stars to show support?");
                    rateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sure", (dialog, which) -> {
                        requestReview(activity, dialog, which);
                    });
                    rateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "No", (dialog, which) -> {
                        declineRate(dialog, which);
                    });
                    rateDialog.setOnCancelListener((dialog) -> {
                        dismissRate(dialog);
                    });
                    rateDialog.show();
                }
            }
        }
    }

    public static void showMessageDialog(Context context, String title,
                                         SpannableStringBuilder message) {
        // Shows a one-button dialog with styled text; a null context or a finishing activity shows
        // nothing.
        if (context != null && (!(context instanceof Activity)
                || !((Activity) context).isFinishing())){
            AlertDialog builder = new AlertDialog.Builder(context)
                    .create();
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (DialogInterface.OnClickListener) null);
            builder.show();
        }
    }

    public static void showInfoDialog(Context context, String title, String desc) {
        // Same guard as showMessageDialog, for plain text.
        if (context != null && (!(context instanceof Activity)
                || !((Activity) context).isFinishing())){
            AlertDialog builder = new AlertDialog.Builder(context)
                    .create();
            builder.setTitle(title);
            builder.setMessage(desc);
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (DialogInterface.OnClickListener) null);
            builder.show();
        }
    }

    public static void setAdjustResize(Dialog dialog) {
        // ADJUST_RESIZE shrinks the dialog window to make room for the soft keyboard; a dialog
        // with no window is skipped.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public static void focusAndShowKeyboard(FragmentActivity activity, EditText target) {
        // Focus is requested first so showSoftInput has a focused target, and the window's soft
        // input state is also set visible.
        target.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null && activity.getWindow() != null) {
            keyboard.showSoftInput(target, 0);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_VISIBLE);

    }
}
