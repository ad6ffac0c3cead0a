/*
 * Lets a user register or log in with a username and password, or register from a Facebook or
 * Google identity. onCreateDialog builds the dialog and a progress dialog, and onStart wires the
 * buttons, text watchers and sign-in client every time the dialog starts. The attempt methods
 * check the fields and call register or logIn, which set busy, show progress and send a request.
 * Its callback clears busy and then either finishes, optionally fetching a Facebook picture on a
 * background thread and uploading it, or shows the server error in the status view. The password
 * field holds the social id and is saved across recreation.
 */
package co.ralvovel.ralvovel.ui.main;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.cache.MediaCache2;
import app.settings.UserPrefs;
import app.cache.UiUtils;
import app.cache.ContactCache;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.webview.WebViewActivity;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.billing.BillingManager;
import app.billing.PointsBillingManager;

import app.data.ShopItem;

import app.model.GenderFilter;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.model.AgeRange;
import app.model.AbilityType;
import app.network.AccountSync;

import app.network.AccountMover;
import app.network.DeviceAccountMover;
import app.network.ImageFetcher;
import app.network.LoginRequest;
import app.network.SendImageTask;
import app.network.RegisterRequest;



public class RegisterDialog extends DialogFragment {
    private GoogleSignInClient googleSignInClient;
    private DelayedProgressDialog progressDialog;
    /**
     * True while a request is in flight; both attempt methods return at once while it is set.
     * Callbacks and onDestroy clear it, while ensurePermissions sets it and leaves it set.
     */
    private boolean busy = false;
    /**
     * Set only by the two social start methods or restored from saved state, and reset to null for
     * a fresh dialog; register hashes it and logIn checks it for null.
     */
    private String password;
    /**
     * Decides whether a successful sign-in first fetches the Facebook picture before closing the
     * dialog.
     */
    private boolean fromFacebook = false;

    /**
     * Defaults sent with a registration unless a social start method replaces them.
     */
    private GenderFilter audience = GenderFilter.All;
    private AgeRange listFilter = AgeRange.All;
    /**
     * One shared watcher instance, so onStart can remove it and add it again without stacking
     * copies on the same field.
     */
    private final TextWatcher statusTextWatcher = createTextWatcher();

    @Keep
    public RegisterDialog() {}


    // Hides the status message whenever a field is edited
    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Attached only to the username and password fields, so any keystroke there clears
                // an earlier error.
                getDialog().findViewById(R.id.registerationstatus).setVisibility(View.GONE);
            }
        };
    }

    /**
     * Hashes the typed password with ContactCache.md5Sha256Hex, sends it with the stored token,
     * and shows the progress dialog tagged with this fragment's string form.
     */
    private void logIn(String userId, String password) {
        busy = true;
        String accessToken = UserPrefs.getInstance().getToken();
        String hashedPassword = ContactCache.md5Sha256Hex(password);
        progressDialog.show(getActivity().getSupportFragmentManager(), this.toString());

        // The last argument is true only when a social start method has put an id into the
        // password field.
        LoginRequest request = new LoginRequest(userId, hashedPassword, accessToken, this.password != null);
        request.setCallback(new LoginRequest.Callback() {
            @Override
            public void onSuccess() {
                busy = false;

                // Account sync runs with no listener and is not waited for.
                AccountSync syncTask = new AccountSync();
                syncTask.setListener(null);
                syncTask.start();

                UiUtils.showToast(getActivity(), String.format("Welcome %s!", ContactCache.getInstance().getCurrentContact().displayName), Toast.LENGTH_LONG);

                // The Facebook path finishes only after the picture step; the other path starts
                // the device account move without waiting and closes at once.
                if (RegisterDialog.this.fromFacebook) {
                    loadProfilePictureAsync(userId);
                } else {
                    AccountMover accountMover = new DeviceAccountMover(userId, ImageFormat.PNG);
                    accountMover.setCallback(null);
                    accountMover.execute();

                    progressDialog.finishProgress();
                    UiUtils.showToast(getActivity(), "Welcome back! Your account has moved to this device.", Toast.LENGTH_LONG);

                    finishRegistration();
                }
            }

            @Override
            public void onError(String errorMessage) {
                busy = false;
                progressDialog.finishProgress();

                TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);
                errorMessageView.setVisibility(View.VISIBLE);
                // Server errors are matched by exact text; any other message is shown after an
                // "Error login:" prefix.
                if (errorMessage.equals("Invalid")) {
                    errorMessageView.setText("Error login: " + getResources().getString(R.string.wrongpass));
                } else if (errorMessage.equals("Membership invalid")) {
                    errorMessageView.setText("Please purchase a valid Membership to continue.");
                    showMembershipDialog(true);
                } else if (errorMessage.equals("RalvoVel has reached max capacity. Please try again tomorrow.")) {
                    errorMessageView.setText("Error registering: RalvoVel did not obtain the needed permissions to continue. Are location/storage enabled?");
                    ensurePermissions(errorMessage);
                } else {
                    errorMessageView.setText("Error login: " + errorMessage);
                }
            }
        });

        request.execute();
    }

    private void register(String userId, String displayName) {
        // Name can only be 35 chars max
        displayName = displayName.length() > 35 ? displayName.substring(0, 35) : displayName;

        busy = true;
        progressDialog.show(getActivity().getSupportFragmentManager(), this.toString());
        String accessToken = UserPrefs.getInstance().getToken();

        // The hash is taken from the password field, not from a typed value, and the audience and
        // age filters are the fields, which stay All unless a social start replaced them.
        RegisterRequest request = new RegisterRequest(accessToken, userId, displayName,
                ContactCache.md5Sha256Hex(password), audience, listFilter);
        request.setCallback(new RegisterRequest.Callback() {
            @Override
            public void onSuccess() {
                busy = false;
                UiUtils.showToast(getActivity(), String.format("Welcome %s!", ContactCache.getInstance().getCurrentContact().displayName), Toast.LENGTH_LONG);

                if (fromFacebook) {
                    loadProfilePictureAsync(userId);
                } else {
                    progressDialog.finishProgress();
                    finishRegistration();
                }
            }

            @Override
            public void onError(String errorMessage) {
                busy = false;
                progressDialog.finishProgress();

                TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);

                // For a social sign-in, whose password field is set, an existing account is
                // retried as a login with the same id; a manual registration is told the name is
                // taken.
                if (errorMessage.equals("Already registered")) {
                    // A social sign-in whose account is already registered logs in to that account instead
                    if (password != null) {
                        logIn(userId, password);
                    } else {
                        errorMessageView.setText("Username is taken. Login below if this is your account, otherwise please choose a different username.");
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                } else if (errorMessage.equals("Membership invalid")) {
                    errorMessageView.setText("Please purchase a valid Membership to continue.");
                    errorMessageView.setVisibility(View.VISIBLE);
                    showMembershipDialog(true);
                } else if (errorMessage.equals("RalvoVel has reached max capacity. Please try again tomorrow.")) {
                    errorMessageView.setText("Error registering: RalvoVel did not obtain the needed permissions to continue. Are location/storage enabled?");
                    errorMessageView.setVisibility(View.VISIBLE);
                    ensurePermissions(errorMessage);
                } else {
                    errorMessageView.setText("Error registering: " + errorMessage);
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            }
        });

        request.execute();
    }

    private void finishRegistration() {
        // Passes the current user id back into ContactCache before the badging answer is stored.
        ContactCache.getInstance().setCurrentUserId(ContactCache.getInstance().getCurrentUserId());

        UserPrefs.getInstance().setBadgingAnswer(true);

        // getDialog can be null if the fragment was torn down while the requests or picture upload
        // ran.
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * The picture download is network work, so it runs on a new thread; downloadFacebookPicture
     * posts the result back to the UI thread.
     */
    private void loadProfilePictureAsync(String userId) {
        new Thread(() -> {
            downloadFacebookPicture(userId);
        }).start();
    }

    /**
     * A null bitmap, meaning the download failed, skips saving and uploading; success and error of
     * the upload both close the dialog as well, so registration ends whatever happens to the
     * picture.
     */
    private void saveProfilePicture(@Nullable Bitmap bitmap, String userId) {
        if(bitmap != null) {
            // Cached locally under the user id before the upload starts.
            MediaCache2.saveBitmap(userId, bitmap);

            SendImageTask profileUploader = new SendImageTask(bitmap, userId, ScreenType.Profile);
            profileUploader.setListener(new SendImageTask.SendImageListener() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();
                    finishRegistration();
                }

                @Override
                public void onError(String errorMessage) {
                    progressDialog.finishProgress();
                    finishRegistration();
                }
            });

            profileUploader.send();
        } else {
            progressDialog.finishProgress();
            finishRegistration();
        }
    }

    /**
     * Runs on the background thread; the Facebook id held in the password field names the user,
     * and width and height are both MediaCache2's medium size.
     */
    private void downloadFacebookPicture(String userId) {
        // Download the user's facebook profile picture
        String facebookUrl = "https://graph.facebook.com/" + password + "/picture?width=" + MediaCache2.getMediumSize() +
                                "&height=" + MediaCache2.getMediumSize();
        ImageFetcher downloader = new ImageFetcher(facebookUrl);
        Bitmap pic = downloader.loadBitmap();

        // If the fragment has left its activity during the download there is no UI thread to post
        // to, so the result is dropped.
        if(getActivity() == null) {
            return;
        }

        // saveProfilePicture touches views and the progress dialog, so it is posted to the UI
        // thread.
        getActivity().runOnUiThread(() -> {
            saveProfilePicture(pic, userId);
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new DelayedProgressDialog();
        // Not cancelable, so the user cannot dismiss the progress while a request is running.
        progressDialog.setCancelable(false);

        if(savedInstanceState != null) {
            // Restore local values from bundle
            password = savedInstanceState.getString("password", password);
        } else {
            // A fresh dialog starts with no social id, so later flows count as manual ones.
            password = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because AlertDialog supplies the container; not cancelable,
        // so back cannot dismiss registration.
        builder.setView(inflater.inflate(R.layout.dialog_register, null)).setCancelable(false);

        return builder.create();
    }

    private void onMainButtonClick(View view) {
        handleMainAction();
    }

    private void onOtherButtonClick(View view) {
        toggleMode();
    }

    private void onGoogleLoginClick(View v) {
        Intent googleSignInIntent = googleSignInClient.getSignInIntent();
        // Started through the activity with request code 101, so the result goes to the activity's
        // onActivityResult and not to this fragment.
        getActivity().startActivityForResult(googleSignInIntent, 101);
    }

    /**
     * The Yes button of the membership prompt calls showMembershipDialog(false), which starts the
     * purchase query.
     */
    private void onMembershipYesClick(DialogInterface dialogInterface, int i) {
        showMembershipDialog(false);
    }

    private void onTermsLinkClick(TextView textView, View view) {
        // With no selection both ends are -1 and the click is ignored.
        if (textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
            return;
        }

        int pos1 = textView.getSelectionStart();
        int pos2 = textView.getSelectionEnd();
        // The selected text is compared by prefix with the two link labels to choose the page to
        // open.
        String selectedLink = textView.getText().toString().substring(pos1, pos2);
        if (selectedLink.startsWith("Terms of Service")) {
            startActivity(WebViewActivity.createIntent(getActivity(), "https://app.example/termsofservice.htm"));
        } else if (selectedLink.startsWith("Privacy Policy")) {
            startActivity(WebViewActivity.createIntent(getActivity(), "https://app.example/privacypolicy.htm"));
        }
    }

    private void showMembershipDialog(boolean show) {
        if (show) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
            dlg.setTitle("Valid Membership Required");
            dlg.setMessage("A paid membership is now required to access RalvoVel, would you like to purchase a valid membership?");

            dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", this::onMembershipYesClick);
            dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "No", (DialogInterface.OnClickListener) null);
            dlg.show();
        } else {
            ShopItem item = new ShopItem("1000", 99, 1, AbilityType.PaidProduct);
            // Starts the billing query for the Points1000 product using this shop item.
            new PointsBillingManager((AppCompatActivity) getActivity(), BillingManager.ProductType.Points1000, item).querySkuDetails();
        }
    }

    private void handleMainAction() {
        Button registerLoginButton = getDialog().findViewById(R.id.BtnRegiseter_Login_Main);
        // The main button's text holds the current mode: the register string means registration,
        // any other text means login.
        if (registerLoginButton.getText().equals(getString(R.string.register))) {
            attemptRegistration();
        } else {
            attemptLogin();
        }
    }

    /**
     * Checks only fine location, camera and storage, but asks for all four listed permissions.
     * When all three are held, the raw server message is shown and busy is set, which blocks
     * further attempts until onDestroy. Otherwise the permission request goes out with request
     * code 21.
     */
    private void ensurePermissions(String errorMessage) {
        String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // If we have permissions, and now receiving an error about permissions, it means we are at full capacity.
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
            busy = true;
        } else {
            // The answer arrives at this fragment's onRequestPermissionsResult under code 21.
            requestPermissions(permissions, 21);
        }
    }

    private void setupTermsText() {
        TextView txtTerms = getDialog().findViewById(R.id.txtTerms);
        String htmlStr;
        htmlStr = "By registering or logging in, you agree to the<br>";
        htmlStr += "<a href=\"https://\">Terms of Service</a> and <a href=\"https://\">Privacy Policy.</a><br>";
        // The link labels come from the HTML; taps are routed to onTermsLinkClick, which reads the
        // current selection to tell the two apart.
        txtTerms.setText(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY));
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // Handles clicks on either link
        txtTerms.setOnClickListener((okView) -> {
            onTermsLinkClick(txtTerms, okView);
        });
    }

    private void toggleMode() {
        // All three fields are cleared and shown, then one is hidden by mode. The Other button's
        // text names the mode it switches to, and both buttons swap their text so that
        // handleMainAction and the next toggle read the new mode.
        EditText displayNameEdit = getDialog().findViewById(R.id.ownerdisplayname);
        EditText userEdit = getDialog().findViewById(R.id.ownerusername);
        EditText passwordEdit = getDialog().findViewById(R.id.password);

        displayNameEdit.setText("");
        userEdit.setText("");
        passwordEdit.setText("");

        displayNameEdit.setVisibility(View.VISIBLE);
        passwordEdit.setVisibility(View.VISIBLE);

        Button registerLoginButton = getDialog().findViewById(R.id.BtnRegiseter_Login_Other);
        if (registerLoginButton.getText().equals(getString(R.string.register))) {
            TextView registerLabel = getDialog().findViewById(R.id.registerLabel);
            registerLabel.setText(getString(R.string.register));

            // Register mode hides the password field, so a manual registration sends only the
            // display name and username.
            passwordEdit.setVisibility(View.GONE);
            displayNameEdit.requestFocus();

            registerLoginButton.setText(getString(R.string.login));
            Button mainButton = getDialog().findViewById(R.id.BtnRegiseter_Login_Main);
            mainButton.setText(getString(R.string.register));
            getDialog().findViewById(R.id.background).setBackgroundColor(getActivity().getColor(R.color.bgTan));
        } else {
            TextView registerLabel = getDialog().findViewById(R.id.registerLabel);
            registerLabel.setText(getString(R.string.login));

            // Login mode hides the display name field instead.
            displayNameEdit.setVisibility(View.GONE);
            userEdit.requestFocus();

            registerLoginButton.setText(getString(R.string.register));
            Button mainButton = getDialog().findViewById(R.id.BtnRegiseter_Login_Main);
            mainButton.setText(getString(R.string.login));
            getDialog().findViewById(R.id.background).setBackgroundColor(getActivity().getColor(R.color.backgroundTint));
        }
    }

    public void startFacebookRegistration(String name, String fbUserId, GenderFilter audience, AgeRange listFilter) {
        // The Facebook id doubles as the password; the username is derived from it
        fromFacebook = true;
        password = fbUserId;

        // Builds a six-character username from the numeric id: the value is reduced mod 17,576,000
        // (26^3 × 1000), its first three base-26 digits become letters and the last three decimal
        // digits stay digits. For "1234567890" the value is 4,247,890: 4,247,890/676,000 = 6 gives
        // 'g', 191,890/26,000 = 7 gives 'h', 9,890/1,000 = 9 gives 'j', and 890 gives "890", so
        // the username is "ghj890". Long.parseLong throws NumberFormatException for ids that are
        // not decimal or do not fit in a long.
        char[] id = new char[6];
        long[] power = { 26000 * 26, 26000, 1000, 100, 10, 1 };
        long value = Long.parseLong(fbUserId) % (26 * 26 * 26 * 1000);
        for (int i = 0; i < 3; i++) {
            char letter = "abcdefghijklmnopqrstuvwxyz".charAt((int) (value / power[i]));
            value = value % power[i];
            id[i] = letter;
        }

        for (int i = 3; i < 6; i++) {
            char letter = "0123456789".charAt((int) (value / power[i]));
            value = value % power[i];
            id[i] = letter;
        }

        this.audience = audience;
        this.listFilter = listFilter;

        register(new String(id), name);
    }

    /**
     * Same reduction as the Facebook path, but the letters go into the last three places and the
     * digits into the first three, so "1234567890" gives "890ghj". fromFacebook is not set here,
     * so the picture step is skipped unless an earlier Facebook start set it.
     */
    public void startRegistration(String displayName, String googleUserId, GenderFilter audience, AgeRange listFilter) {
        password = googleUserId;

        // Only the last 18 digits are parsed so the id fits in a long
        String reducedId;
        if (googleUserId.length() > 18) {
            reducedId = googleUserId.substring(googleUserId.length() - 18);
        } else {
            reducedId = googleUserId;
        }

        char[] id = new char[6];
        long[] power = { 26000 * 26, 26000, 1000, 100, 10, 1 };
        long value = Long.parseLong(reducedId) % (26 * 26 * 26 * 1000);
        for (int i = 0; i < 3; i++) {
            char letter = "abcdefghijklmnopqrstuvwxyz".charAt((int) (value / power[i]));
            value = value % power[i];
            id[i + 3] = letter;
        }

        for (int i = 3; i < 6; i++) {
            char letter = "0123456789".charAt((int) (value / power[i]));
            value = value % power[i];
            id[i - 3] = letter;
        }

        this.audience = audience;
        this.listFilter = listFilter;

        register(new String(id), displayName);
    }

    /**
     * Ignored while a request is busy. The username is lower-cased and trimmed, the password must
     * be at least 6 characters as typed, and the first failed check writes its message to the
     * status view.
     */
    public void attemptLogin() {
        if (busy) {
            return;
        }

        UiUtils.hideDialogKeyboard(getActivity(), getDialog());

        TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);
        errorMessageView.setVisibility(View.GONE);

        EditText userEdit = getDialog().findViewById(R.id.ownerusername);
        String userId = userEdit.getText().toString().toLowerCase().trim();
        EditText passwordEdit = getDialog().findViewById(R.id.password);
        // This local shadows the field; the typed password is what logIn hashes, while the field
        // keeps any social id.
        String password = passwordEdit.getText().toString();

        if (!ContactCache.isValidUsername(userId)) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.errorusername));
        } else if (passwordEdit.getText().length() < 6) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.invalidpass));
        } else {
            logIn(userId, password);
        }
    }

    /**
     * Ignored while busy; requires a non-blank display name and a valid lower-cased, trimmed
     * username.
     */
    public void attemptRegistration() {
        if (busy) {
            return;
        }

        UiUtils.hideDialogKeyboard(getActivity(), getDialog());

        TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);
        errorMessageView.setVisibility(View.GONE);

        EditText displayNameEdit = getDialog().findViewById(R.id.ownerdisplayname);
        String displayName = displayNameEdit.getText().toString().trim();

        EditText userEdit = getDialog().findViewById(R.id.ownerusername);
        String userId = userEdit.getText().toString().toLowerCase().trim();

        if (displayName.trim().isEmpty()) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.errordisplayname));
        } else if (!ContactCache.isValidUsername(userId)) {
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(getString(R.string.errorusername));
        } else {
            // An empty stored token is replaced with a fixed placeholder string before
            // registering, so the request always carries a token.
            if (UserPrefs.getInstance().getToken().isEmpty()) {
                UserPrefs.getInstance().setToken("tempinvalid");
            }

            register(userId, displayName);
        }
    }

    @Override
    public void onDestroy() {
        // Clears busy, including the block ensurePermissions may have left.
        busy = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Preserve local values from state activity switches
        outState.putString("password", password);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Rewires everything on every start; each watcher is removed before it is added, so
        // repeated starts keep exactly one copy on each field.
        super.onStart();

        // Hide the keyboard
        UiUtils.hideDialogKeyboard(getActivity(), getDialog());

        EditText userIdEdit = getDialog().findViewById(R.id.ownerusername);
        userIdEdit.removeTextChangedListener(statusTextWatcher);
        userIdEdit.addTextChangedListener(statusTextWatcher);

        EditText passwordEdit = getDialog().findViewById(R.id.password);
        passwordEdit.removeTextChangedListener(statusTextWatcher);
        passwordEdit.addTextChangedListener(statusTextWatcher);

        TextView errorMessageView = getDialog().findViewById(R.id.registerationstatus);
        errorMessageView.setVisibility(View.GONE);

        Button b = getDialog().findViewById(R.id.BtnRegiseter_Login_Main);
        b.setOnClickListener(this::onMainButtonClick);

        b = getDialog().findViewById(R.id.BtnRegiseter_Login_Other);
        b.setOnClickListener(this::onOtherButtonClick);

        LoginButton facebookButton = getDialog().findViewById(R.id.fb_login);
        // The Facebook login button asks for these read permissions.
        facebookButton.setPermissions("public_profile", "user_gender", "user_age_range");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The client is made here, so onGoogleLoginClick depends on onStart having run first.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        View googleSignInButton = getDialog().findViewById(R.id.google_login);
        googleSignInButton.setOnClickListener(this::onGoogleLoginClick);

        setupTermsText();
    }
}
