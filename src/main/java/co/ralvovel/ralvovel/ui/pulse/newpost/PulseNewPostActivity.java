/*
 * Screen for composing a Pulse post. The user writes a caption or attaches a photo or audio clip,
 * picks a mood category from a spinner, and chooses whether to post anonymously. onCreate restores
 * the anonymous flag and category position, builds the spinner and switch, and wires the buttons.
 * It then reads the target audience from the launching intent and applies posting limits that can
 * lock the whole form. The anonymous flag, category index and audience scope are shared by the
 * listeners, the avatar preview and sendPost. sendPost builds a CreatePulsePost request and, on
 * success, returns the new post's URL to the caller as the activity result.
 */
package co.ralvovel.ralvovel.ui.pulse.newpost;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;

import app.adapter.MoodSpinnerAdapter;
import app.backup.ErrorLogger;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.MessageCache;
import app.cache.PulseCache;
import app.cache.UiUtils;
import app.data.MediaMessage;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.FeedFilter;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.ScreenType;
import app.network.CreatePulsePost;
import app.posting.ComposeBaseActivity;
import app.settings.UserPrefs;

public class PulseNewPostActivity extends ComposeBaseActivity {

    /**
     * Position in the mood spinner. It starts at 0 or the saved position, and the spinner listener
     * keeps it in step so updateProfileImage can look up the chosen Emotion.
     */
    private int categoryIndex;
    /**
     * True while the post is anonymous. It defaults to true and only becomes false when the user
     * turns the switch off while a profile image exists.
     */
    private boolean anonymous;

    /**
     * Audience the post goes to, decoded from the intent in onCreate. It decides which posting
     * limits apply and is sent along with the post.
     */
    private AudienceGroup scope;

    private void onPhotoCameraClick(View v) {
        takePhoto();
    }
    private void onPhotoStorageClick(View v) {
        pickPhoto();
    }
    private void onAudioClick(View v) {
        // Delegates to the inherited submitCaption; no audio-specific handling happens in this
        // class at this point.
        submitCaption();
    }
    private void onPostClick(View v) {
        // Posts the trimmed caption as plain text. An all-whitespace caption trims to empty, and
        // sendPost then returns without doing anything.
        sendPost(captionInput.getText().toString().trim(), MessageKind.Text, null, null);
    }

    /**
     * Both dialog buttons set the switch back to the stored flag, which is still true here. The
     * switch therefore turns on again, and its listener re-runs with isChecked true.
     */
    private void onProfilePromptCancel(SwitchCompat ok, DialogInterface dialog, int which) { ok.setChecked(anonymous); }
    private void onProfilePromptEdit(SwitchCompat ok, DialogInterface dialog, int which) {
        ok.setChecked(anonymous);
        // Opens profile editing so the user can add an image. The post stays anonymous until they
        // come back and turn the switch off again.
        startActivity(ProfileEditActivity.createIntent(PulseNewPostActivity.this));

    }
    private void onAnonymousToggled(SwitchCompat ok, CompoundButton buttonView, boolean isChecked) {
        // Turning anonymity off without a profile image is refused. The flag is left unchanged,
        // and a non-cancelable dialog makes the user pick one of its two buttons.
        if (!isChecked && ContactCache.getInstance().getCurrentContact().image == null) {
            AlertDialog warningDialog = new AlertDialog.Builder(this).create();
            warningDialog.setTitle("No profile image");
            warningDialog.setMessage("You don't have a profile image setup yet, would you like to update your profile?");
            warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> onProfilePromptCancel(ok, dialog, which));
            warningDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (dialog, which) -> onProfilePromptEdit(ok, dialog, which));
            warningDialog.setCancelable(false);
            warningDialog.show();
        }
        else {
            // Only this branch commits the new state, then redraws the avatar preview to match it.
            anonymous = isChecked;
            updateProfileImage();
        }
    }

    private static void openCategorySpinner(Spinner categorySpinner, View view) {
        categorySpinner.performClick();
    }

    /**
     * Locks the form only for the World, Teens and Sophisticated scopes, and only when a limit
     * applies; other scopes are never limited here.
     */
    private void checkPostingRestrictions() {
        //if posting to World and less than 12 hours since install, limit to prompt only
        try {
            if ((scope == AudienceGroup.World || scope == AudienceGroup.Teens || scope == AudienceGroup.Sophisticated)) {
                // firstInstallTime is in epoch milliseconds, so the windows below are also
                // expressed in milliseconds.
                long timeInstalled = this.getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                // 3600 * 12 * 1000 is 43,200,000 ms (twelve hours) and fits in an int. Example: if
                // the app was installed 5 hours ago, timeInstalled is later than now minus 12
                // hours, so a World post is blocked. At 13 hours the check falls through to the
                // rate limit.
                if (scope == AudienceGroup.World && timeInstalled > ChatText.nowMillis() - (3600 * 12 * 1000)) {
                    captionInput.setText("There is a 12-hour restriction on new users when creating a new World Post. In the meantime, try posting some comments to other Pulses ^.^");
                    captionInput.setTextColor(ContextCompat.getColor(this, R.color.threadUnread));
                    captionInput.setEnabled(false);
                    findViewById(R.id.photoCamera).setEnabled(false);
                    findViewById(R.id.photoStorage).setEnabled(false);
                    findViewById(R.id.audioBtn).setEnabled(false);
                    findViewById(R.id.BtnPost).setEnabled(false);
                    // Returning here means a new World user sees only the install message, not the
                    // rate-limit message as well.
                    return;
                } else {
                    //Limit posting rate to 2 hours between posts
                    final long lastPostedTime = UserPrefs.getInstance().getSocialPostedTime(FeedFilter.Pulse);
                    // A stored value of 0 or less means no post was recorded and never blocks. The
                    // window is 7,200,000 ms, so a post made 90 minutes ago blocks and one made 3
                    // hours ago does not.
                    if (lastPostedTime > 0 && lastPostedTime > ChatText.nowMillis() - (3600 * 2 * 1000)) {
                        captionInput.setText("Thank you for sharing on Pulse! Please wait few hours to continue posting more or visit the Shop to increase your limit ^.^");
                        captionInput.setTextColor(ContextCompat.getColor(this, R.color.threadUnread));
                        captionInput.setEnabled(false);
                        findViewById(R.id.photoCamera).setEnabled(false);
                        findViewById(R.id.photoStorage).setEnabled(false);
                        findViewById(R.id.audioBtn).setEnabled(false);
                        findViewById(R.id.BtnPost).setEnabled(false);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as the package lookup failing, is only logged. Nothing is
            // retried, and the form stays in whatever state it had reached.
            ErrorLogger.log(LogTag.Other, "Failed to prompt on PulseNewPostActivity");
        }
    }

    public static Intent newIntent(Context context, AudienceGroup post) {
        Intent intent = new Intent(context, PulseNewPostActivity.class);
        // The scope travels as its enum ordinal, so onCreate must decode it with the same
        // AudienceGroup declaration order.
        intent.putExtra("scope", post.ordinal());
        return intent;
    }

    private void showPulseInfo() {
        // The number shown is read from UserPrefs at the moment the dialog is opened.
        String limitMessage = "Currently, only your " + UserPrefs.getInstance().getPulseLimit() + " most recent posts to World are visible. You can continue to publish more, but your earliest post will be deleted. No such restriction for other Rooms.";
        SpannableStringBuilder ssb = new SpannableStringBuilder("Share what's on your mind with others. Posts and comments are anonymous by default. Comments for non-anonymous posts will also be non-anonymous.\n\n");
        ssb.append(limitMessage);
        // The colour span runs from the fixed character offset 146 to the end of the text. Its
        // start does not move if the intro sentence above changes length.
        ssb.setSpan(new ForegroundColorSpan(getColor(R.color.threadUnread)), 146, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UiUtils.showMessageDialog(this, "About Pulse", ssb);
    }

    private void setupViews() {
        // Categories dropdown list
        final Spinner categorySpinner = findViewById(R.id.categoriesSpinner);
        // Labels and icons are parallel arrays: entry i of each describes the same mood. Both must
        // keep the same order and the same length of nine entries.
        String[] categories = {
                Emotion.Joy.toString(),
                Emotion.Excited.toString(),
                Emotion.Humble.toString(),
                Emotion.Love.toString(),
                Emotion.Curious.toString(),
                Emotion.Bored.toString(),
                Emotion.Worried.toString(),
                Emotion.Sadness.toString(),
                Emotion.Annoyed.toString()
        };
        int[] categoryIcons = {
                R.drawable.ic_pulse_categories_joy,
                R.drawable.ic_pulse_categories_excited,
                R.drawable.ic_pulse_categories_humble,
                R.drawable.ic_pulse_categories_love,
                R.drawable.ic_pulse_categories_curious,
                R.drawable.ic_pulse_categories_bored,
                R.drawable.ic_pulse_categories_worried,
                R.drawable.ic_pulse_categories_sad,
                R.drawable.ic_pulse_categories_annoyed
        };
        MoodSpinnerAdapter categoryAdapter = new MoodSpinnerAdapter(this, R.layout.item_pulse_mood, categories, categoryIcons);
        categorySpinner.setAdapter(categoryAdapter);
        // Restores the saved position before the selection listener is attached.
        categorySpinner.setSelection(categoryIndex);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The position is stored before refreshing because updateProfileImage reads
                // categoryIndex, not the spinner's selection.
                categoryIndex = pos;
                updateProfileImage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        SwitchCompat toggleAnonymous = findViewById(R.id.anonSwitch);
        toggleAnonymous.setChecked(anonymous);
        // The switch itself is passed along so the dialog handlers can reset it.
        toggleAnonymous.setOnCheckedChangeListener((buttonView, isChecked) -> onAnonymousToggled(toggleAnonymous, buttonView, isChecked));

        // Draws the initial avatar for the restored flag and category.
        updateProfileImage();
    }
    private void updateProfileImage() {
        final Spinner categorySpinner = findViewById(R.id.categoriesSpinner);
        final ImageView profileImage = findViewById(R.id.profileImage);
        // Tapping the avatar opens the mood spinner. This listener is set again on every refresh,
        // replacing the previous one.
        profileImage.setOnClickListener(v -> openCategorySpinner(categorySpinner, v));

        // Turns the label back into an Emotion by name. This relies on the labels being the
        // Emotion.toString() values built in setupViews.
        Emotion category = Emotion.fromName(categorySpinner.getItemAtPosition(categoryIndex).toString());

        ImageView smallCategoryIcon = findViewById(R.id.profileImageSmall);
        smallCategoryIcon.setImageResource(PulseCache.getCategoryIcon(category));

        // Anonymous posts show the mood icon as the avatar and hide the small badge. Otherwise the
        // badge sits beside either the rounded profile picture or the default avatar.
        if (anonymous) {
            profileImage.setImageResource(PulseCache.getCategoryIcon(category));
            smallCategoryIcon.setVisibility(View.GONE);
        } else if (ContactCache.getInstance().getCurrentContact().image != null) {
            Resources res = getResources();
            Drawable bitmapDrawable = MediaCache2.toRoundedDrawable(res, ContactCache.getInstance().getCurrentContact().image, 2.0f);
            profileImage.setImageDrawable(bitmapDrawable);
            smallCategoryIcon.setVisibility(View.VISIBLE);
        } else {
            profileImage.setImageResource(R.drawable.ic_default_profile_small);
            smallCategoryIcon.setVisibility(View.VISIBLE);
        }
    }
    private void showWorldNoticeIfNeeded() {
        if (scope == AudienceGroup.World && UserPrefs.getInstance().getPulsePostCount() == UserPrefs.getInstance().getPulseLimit())
            showPulseInfo();
    }

    @Override
    protected void sendAudioPost(byte[] audio, int duration, String message) {
        // A missing or empty recording is dropped without any message.
        if (audio == null || audio.length == 0)
            return;

        // The uploading flag stops a second audio upload from starting while this one is being
        // prepared.
        if (!uploading) {
            uploading = true;

            // Build the audio media message
            final long now = ChatText.nowMillis();
            // The id joins the user id, the audio type marker and the current time, so two clips
            // from one user differ only by timestamp.
            final String unique = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Audio) + now;
            final MediaMessage m = new MediaMessage(unique, audio, ContactCache.getInstance().getCurrentUserId(), now, duration);

            // Upload
            uploadAudio(m, message, ScreenType.Pulse, PulseCache.getInstance());
        }
    }
    @Override
    protected void sendImagePost(Bitmap bitmap, String message) {
        uploadImage(bitmap, message, ScreenType.Pulse, PulseCache.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulse_new_post);

        if (savedInstanceState != null) {
            // These defaults match a fresh start: anonymous, with the first mood selected.
            anonymous = savedInstanceState.getBoolean("isAnonymous", true);
            categoryIndex = savedInstanceState.getInt("adapterPosition", 0);
        } else {
            anonymous = true;
            categoryIndex = 0;
        }

        // Setup views
        setupViews();

        // Add a watcher to spannable edit text
        captionInput = findViewById(R.id.inputText);
        // captionInput has to be found before checkPostingRestrictions runs, because that method
        // writes into it.
        addCaptionWatcher();

        // Set button listeners
        findViewById(R.id.photoCamera).setOnClickListener(this::onPhotoCameraClick);
        findViewById(R.id.photoStorage).setOnClickListener(this::onPhotoStorageClick);
        findViewById(R.id.audioBtn).setOnClickListener(this::onAudioClick);
        findViewById(R.id.BtnPost).setOnClickListener(this::onPostClick);

        // Get scope and set title
        scope = AudienceGroup.values()[getIntent().getIntExtra("scope", 0)];
        this.setTitle("New " + scope.toString() + " Post");
        // Runs after scope and captionInput are set, since it reads the first and writes the
        // second.
        checkPostingRestrictions(); //check posting restrictions before showing any more info
        // The notice appears only when the stored post count exactly equals the limit. For
        // example, 10 of 10 shows it, while 9 or 11 keeps it hidden.
        showWorldNoticeIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_info) {
            showPulseInfo();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the switch and spinner directly, so the saved values are what the widgets show,
        // even if the fields differ at that moment.
        outState.putBoolean("isAnonymous", ((SwitchCompat)findViewById(R.id.anonSwitch)).isChecked());
        outState.putInt("adapterPosition", ((Spinner)findViewById(R.id.categoriesSpinner)).getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void sendPost(String message, MessageKind messageKind, final Bitmap bitmap, final MediaMessage media) {
        // Empty text, or an upload already in progress, ends here without any feedback.
        if (message.length() == 0 || uploading) {
            return;
        }
        // For a text post that is only a link, showLinkReminderOnce can stop this attempt. A true
        // result means nothing is sent.
        if (messageKind == MessageKind.Text && MessageCache.getInstance().isLinkOnly(message) && showLinkReminderOnce()) {
            return;
        }
        // Set before the request so repeated taps are ignored until one of the callbacks clears
        // it.
        uploading = true;
        progressDialog.show(getSupportFragmentManager(), this.toString());

        final SwitchCompat toggleAnonymous = findViewById(R.id.anonSwitch);
        final Spinner categorySpinner = findViewById(R.id.categoriesSpinner);
        // The category is taken from the spinner's current selection here, not from categoryIndex.
        final Emotion category = Emotion.fromName(categorySpinner.getSelectedItem().toString());
        // The third argument is the inverse of the anonymous switch.
        final CreatePulsePost post = new CreatePulsePost(message, messageKind, !toggleAnonymous.isChecked(), category, scope);
        post.setListener(new CreatePulsePost.PulsePostCallback() {
            @Override
            public void onPosted(String pulseUrl) {
                progressDialog.finishProgress();
                uploading = false;

                // Return the new post's url
                Intent data = new Intent();
                // The caller receives the new post's URL as the result data.
                data.setData(Uri.parse(pulseUrl));
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(String error) {
                uploading = false;
                progressDialog.finishProgress();
                // Only this exact connection-failure text, for an image or audio post, leads to a
                // retry offer. Every other error is shown as a toast.
                if (messageKind == MessageKind.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
                    // The filename is element 1 of the array returned by
                    // ChatText.splitAtSign(message).
                    final String filename = ChatText.splitAtSign(message)[1];
                    showImageUploadRetry(bitmap, filename);
                }
                else if (messageKind == MessageKind.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
                    final String filename = ChatText.splitAtSign(message)[1];
                    showAudioUploadRetry(media, filename, ScreenType.Pulse, PulseCache.getInstance());
                }
                else {
                    UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_LONG);
                }
            }
        });
        post.send();
    }
}
