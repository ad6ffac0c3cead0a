package co.ralvovel.ralvovel.ui.shared_to_ralvovel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewFriendsActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.main.MainActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;
import co.ralvovel.ralvovel.ui.questions.CategoryLayoutManager;

import com.dorberel.kit.sdk.SnapKitActivity;

import app.answer2.CategoryAdapter;
import recipients.RecipientAdapter;

import app.backup.ErrorLogger;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.MessageCache;
import app.cache.PulseCache;
import app.cache.UiUtils;
import app.data.ChatMessage;
import app.data.Conversation;
import app.data.UserProfile;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.AudienceGroup;
import app.model.ConversationType;
import app.model.Emotion;
import app.model.GenderFilter;
import app.model.HomeSection;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.Perspective;
import app.model.ReadState;
import app.model.ScreenType;
import app.model.TopicCategory;
import app.network.CreatePulsePost;
import app.network.SendImageTask;
import app.network.SendMessageTask;
import app.network.SendPhotoTask;
import app.settings.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IncomingSharedDataActivity extends RalvoVelBaseActivity {
    /**
     * True only once a bitmap has been decoded from the shared URI. It is saved across recreation
     * so loadSharedContent can skip decoding again, and the send paths use it with sharedImage to
     * choose between image and text.
     */
    private boolean isImageFetched;
    /**
     * Static, so it outlives this instance; null means the share is text only. Cleared by
     * returnToMain and by the question send callbacks.
     */
    public static Bitmap sharedImage;
    /**
     * Set from the trimmed input on each Send press and read later by async callbacks, such as the
     * image pulse upload that appends it as the caption.
     */
    public static String sharedText;
    private EditText messageInput;
    /**
     * Active section; it decides which layout is visible, the caption hint and the send route. The
     * fresh default More matches no case in updateTabs or onSendClicked, so no section shows and
     * Send does nothing until a tab is tapped.
     */
    private HomeSection tab;
    /**
     * Saved and restored by ordinal, and overwritten from the grid's selected item each time a
     * question is sent.
     */
    private TopicCategory questionCategory;
    /**
     * Mirrors the privacy switch, starting at true. While true, the large image shows the emotion
     * icon instead of the profile picture.
     */
    private boolean isAnonymousPulse;
    /**
     * Pulse audience, World unless restored; written to UserPrefs after a successful post.
     */
    private AudienceGroup pulseScope;
    /**
     * Position in the emotion spinner, turned back into an Emotion through the spinner's item
     * text.
     */
    private int categoryIndex;

    /**
     * Pair of (username, display name); the default ("", "") is rejected by
     * openFriendsConversation because the username is empty.
     */
    private Pair<String, String> recipient;
    private AutoCompleteTextView recipientView;
    private RadioGroup privacyGroup;

    /**
     * Spinner positions follow the order of this array, so categoryIndex, which is saved as a
     * plain int, means a different emotion if the array is reordered. It also wires the anonymity
     * switch and draws the first image.
     */
    private void setupCategorySpinner() {
        Spinner spinner1 = findViewById(R.id.categoriesSpinner);

        String[] categories = {Emotion.Joy.toString(), Emotion.Excited.toString(),
                Emotion.Humble.toString(), Emotion.Love.toString(), Emotion.Curious.toString(),
                Emotion.Bored.toString(), Emotion.Worried.toString(), Emotion.Sadness.toString(),
                Emotion.Annoyed.toString()};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(IncomingSharedDataActivity.this,
                R.layout.item_support_spinner_dropdown, categories);
        spinner1.setAdapter(adapter);
        // Restores the saved position before the listener is attached.
        spinner1.setSelection(categoryIndex);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                categoryIndex = i;
                // Redraws so the icon matches the newly chosen emotion.
                updateProfileImage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        SwitchCompat privacySwitch = findViewById(R.id.privacySwitch);
        privacySwitch.setChecked(isAnonymousPulse);
        privacySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Turning anonymity off is refused when the user has no profile image: a dialog
            // appears and isAnonymousPulse keeps its old value.
            if (!isChecked && ContactCache.getInstance().getCurrentContact().image == null) {
                final AlertDialog profileUpdateDialog = new AlertDialog.Builder(this).create();
                profileUpdateDialog.setTitle("No profile image");
                profileUpdateDialog.setMessage("You don't have a profile image setup yet, would you like to update your profile?");
                profileUpdateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        (dialogInterface, i) -> {
                            // Setting the switch back to the stored value runs this listener again
                            // with isChecked true, which takes the else branch and changes
                            // nothing.
                            privacySwitch.setChecked(isAnonymousPulse);
                        });
                profileUpdateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                        (dialogInterface, i) -> {
                            privacySwitch.setChecked(isAnonymousPulse);
                            startActivity(ProfileEditActivity.createIntent(this));
                        });
                // Not cancelable, so one of the two buttons always runs and the switch is always
                // set back.
                profileUpdateDialog.setCancelable(false);
                profileUpdateDialog.show();
            } else {
                isAnonymousPulse = isChecked;
                updateProfileImage();
            }
        });
        // Initial draw, so the image is correct before any listener fires.
        updateProfileImage();
    }

    /**
     * The layout manager takes its span count from the adapter so the grid columns match it; the
     * selected item is read later in sendQuestion.
     */
    private void setupCategoryGrid() {
        RecyclerView categoriesGrid = findViewById(R.id.gridCategories);
        CategoryAdapter categoriesAdapter = new CategoryAdapter(this);
        categoriesGrid.setLayoutManager(new CategoryLayoutManager(this,
                categoriesAdapter.getSpanCount()));
        categoriesGrid.setAdapter(categoriesAdapter);

    }

    /**
     * The large image shows the emotion icon when anonymous, otherwise the rounded profile picture
     * or a default drawable; the small badge shows the emotion only when not anonymous. The click
     * listener is bound again on every call.
     */
    private void updateProfileImage() {
        Spinner spinnerCategories = findViewById(R.id.categoriesSpinner);

        ImageView categoryImg = findViewById(R.id.profileImage);
        categoryImg.setOnClickListener(v -> openSpinner(spinnerCategories, v));

        ImageView whichImage = findViewById(R.id.profileImageSmall);
        // Relies on the spinner items being Emotion toString values that Emotion.fromName maps
        // back.
        Emotion emotion = Emotion.fromName(spinnerCategories.getItemAtPosition(categoryIndex).toString());
        whichImage.setImageResource(PulseCache.getCategoryIcon(emotion));
        if (isAnonymousPulse) {
            categoryImg.setImageResource(PulseCache.getCategoryIcon(emotion));
            whichImage.setVisibility(View.GONE);
        } else if (ContactCache.getInstance().getCurrentContact().image != null) {
            categoryImg.setImageDrawable(MediaCache2.toRoundedDrawable(getResources(),
                            ContactCache.getInstance().getCurrentContact().image,
                    2.0F));
            whichImage.setVisibility(View.VISIBLE);
        } else {
            categoryImg.setImageResource(R.drawable.ic_default_profile_small);
            whichImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * performClick opens the spinner's dropdown, so tapping the profile image behaves like tapping
     * the spinner.
     */
    private static void openSpinner(Spinner spinnerCategories, View v) {
        spinnerCategories.performClick();
    }

    /**
     * Orders by display name ignoring case, so "alice" comes before "Bob".
     */
    private static int compareRecipients(Pair<String, String> l, Pair<String, String> r) {
        return l.second.compareToIgnoreCase(r.second);
    }

    private void showRecipientDropDown() {
        recipientView.showDropDown();
    }

    /**
     * Each friend id is looked up in the contacts map and cast to UserProfile to get its display
     * name; the pairs feed the autocomplete adapter.
     */
    private void setupRecipients() {
        final List<Pair<String, String>> users = new ArrayList<>();
        for (String s : ContactCache.getInstance().getFriends()) {
            UserProfile profile =
                    (UserProfile) ContactCache.getInstance().getContacts().get(s);
            users.add(new Pair<>(s, profile.displayName));
        }
        // Alphabetical by display name, so the dropdown lists friends in that order.
        Collections.sort(users, (l, r) -> compareRecipients(l, r));

        privacyGroup = findViewById(R.id.radioGroup);

        recipientView = findViewById(R.id.autoCompleteToUser);
        RecipientAdapter adapter =
                new RecipientAdapter(IncomingSharedDataActivity.this, users);
        recipientView.setAdapter(adapter);
        // Suggestions appear after the first typed character.
        recipientView.setThreshold(1);

        recipientView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Posting defers the call to a later message-loop pass, after the focus change is
                // handled.
                recipientView.post(() -> showRecipientDropDown());
            }
        });

        recipientView.setOnItemClickListener((parent, view, position, id) -> {
            // Keeps the whole pair; the display name goes into the text field so
            // openFriendsConversation can check the text still matches the chosen friend.
            recipient = (Pair<String, String>) ((RecipientAdapter) parent.getAdapter()).getItem(position);
            if (recipient != null) {
                recipientView.setText(recipient.second);
            }
            // Moves focus to the message box once a recipient is picked.
            messageInput.requestFocus();
        });

        recipientView.setOnTouchListener((v, event) -> {
            ((AutoCompleteTextView) v).showDropDown();
            // Returning false lets the normal touch handling, such as cursor placement and focus,
            // still run.
            return false;
        });

        // Gaining focus fires the focus listener above, which opens the dropdown.
        recipientView.requestFocus();
    }

    /**
     * Enums are stored by ordinal and read back with values()[...] in onCreate, so the keys must
     * match and reordering enum constants changes what is restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isImageFetched", isImageFetched);
        outState.putInt("tabFragments", tab.ordinal());
        outState.putInt("categorySelected", questionCategory.ordinal());
        outState.putBoolean("isAnonymousPulse", isAnonymousPulse);
        outState.putInt("pulseScope", pulseScope.ordinal());
        outState.putInt("pulseAdapterPosition", categoryIndex);
        outState.putString("username", recipient.first);
        outState.putString("displayname", recipient.second);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // 1: check if we are being launched with incoming data (from other apps)
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // set defaults and restore previous data if the case
            if (savedInstanceState != null) {
                // Recreated after a configuration change or process death: every field comes back
                // from the bundle.
                isImageFetched = savedInstanceState.getBoolean("isImageFetched");
                tab = HomeSection.values()[savedInstanceState.getInt("tabFragments")];
                questionCategory = TopicCategory.values()[savedInstanceState.getInt("categorySelected")];
                isAnonymousPulse = savedInstanceState.getBoolean("isAnonymousPulse");
                pulseScope = AudienceGroup.values()[savedInstanceState.getInt("pulseScope")];
                categoryIndex = savedInstanceState.getInt("pulseAdapterPosition", 0);
                recipient = new Pair<>(savedInstanceState.getString("username"),
                        savedInstanceState.getString("displayname"));
            } else {
                // First launch: anonymous World pulse, first emotion, no recipient.
                isImageFetched = false;
                tab = HomeSection.More;
                questionCategory = TopicCategory.General;
                isAnonymousPulse = true;
                pulseScope = AudienceGroup.World;
                categoryIndex = 0;
                recipient = new Pair<>("", "");
            }

            // The layout has to exist before loadSharedContent, because that method looks up
            // views.
            setContentView(R.layout.activity_shared_data);

            // An unsupported MIME type makes loadSharedContent return false, and the user is sent
            // to the main screen.
            if (loadSharedContent()) {
                setupViews();
            } else {
                returnToMain();
            }
        } else if (Intent.ACTION_VIEW.equals(action) && getIntent().getData() != null) {
            // forward Snap Kit OAuth redirects to the Snap Kit activity
            Uri appLinkData = getIntent().getData();
            // Host and path must match exactly; any other VIEW link goes to the main screen.
            if (appLinkData.getHost() != null
                    && appLinkData.getHost().equals("snap-kit")
                    && appLinkData.getPath() != null
                    && appLinkData.getPath().equals("/oauth2")) {
                // Reuses the incoming intent, keeping its data URI, and only retargets it to
                // SnapKitActivity; finish drops this screen from the back stack.
                intent.setClass(this, SnapKitActivity.class);
                this.startActivity(intent);
                finish();
            } else {
                returnToMain();
            }
        } else {
            returnToMain();
        }
    }

    /**
     * Order matters: setupCategorySpinner needs the spinner before updateProfileImage reads it,
     * updateCaptionUi needs messageInput from loadSharedContent, and setupRecipients sets
     * recipientView, which the social tab handler uses.
     */
    private void setupViews() {
        findViewById(R.id.TxtQuestions).setOnClickListener(this::onQuestionsTabClicked);
        findViewById(R.id.TxtPulse).setOnClickListener(this::onPulseTabClicked);
        findViewById(R.id.TxtSocial).setOnClickListener(this::onSocialTabClicked);

        findViewById(R.id.TxtSocial).getRootView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.backgroundTint));

        setupCategoryGrid();
        setupCategorySpinner();
        setupRecipients();
        updateCaptionUi();
        updateTabs();

        setTitle(getString(R.string.title));
    }

    /**
     * Hides every section and clears every tab's selected state, then shows and selects only the
     * one matching tab.
     */
    private void updateTabs() {
        final TextView questionsBtn = findViewById(R.id.TxtQuestions);
        final TextView pulseBtn = findViewById(R.id.TxtPulse);
        final TextView socialBtn = findViewById(R.id.TxtSocial);
        // hide all sections
        findViewById(R.id.gridCategories).setVisibility(View.GONE);
        findViewById(R.id.pulseLayout).setVisibility(View.GONE);
        findViewById(R.id.socialLayout).setVisibility(View.GONE);
        questionsBtn.setSelected(false);
        pulseBtn.setSelected(false);
        socialBtn.setSelected(false);

        switch (tab) {
            case Questions:
                questionsBtn.setSelected(true);
                findViewById(R.id.gridCategories).setVisibility(View.VISIBLE);
                break;
            case Pulse:
                pulseBtn.setSelected(true);
                findViewById(R.id.pulseLayout).setVisibility(View.VISIBLE);
                break;
            case Socialize:
                socialBtn.setSelected(true);
                findViewById(R.id.socialLayout).setVisibility(View.VISIBLE);
                break;
        }

        // All three tab icons are tinted white whether or not the tab is selected.
        final Drawable questionDrawable = ContextCompat.getDrawable(this, R.drawable.ic_tab_questions);
        questionDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        questionsBtn.setCompoundDrawablesWithIntrinsicBounds(questionDrawable, null, null, null);

        final Drawable pulseDrawable = ContextCompat.getDrawable(this, R.drawable.ic_tab_pulse);
        pulseDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        pulseBtn.setCompoundDrawablesWithIntrinsicBounds(pulseDrawable, null, null, null);

        final Drawable socialDrawable = ContextCompat.getDrawable(this, R.drawable.ic_tab_social);
        socialDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        socialBtn.setCompoundDrawablesWithIntrinsicBounds(socialDrawable, null, null, null);
    }

    /**
     * With an image, the input is a caption: required on the Questions tab and optional elsewhere,
     * and limited to maxCaptionLength. Without one, it is a message limited to
     * maxConvoInputLength. The send listener is bound again each time.
     */
    private void updateCaptionUi() {
        if (sharedImage != null) {
            if (tab == HomeSection.Questions) {
                messageInput.setHint(R.string.enterrequiredcaptionhint);
            } else {
                messageInput.setHint(R.string.enteroptionalcaptionhint);
            }
            messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    getResources().getInteger(R.integer.maxCaptionLength))});
            findViewById(R.id.imagefirst).setVisibility(View.VISIBLE);
        } else {
            messageInput.setHint(R.string.typemessagehint);
            messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    getResources().getInteger(R.integer.maxConvoInputLength))});
            findViewById(R.id.imagefirst).setVisibility(View.GONE);
        }

        findViewById(R.id.btnSend).setOnClickListener(createSendListener());
    }

    /**
     * Clears the statics so a later share starts with no leftover image or text.
     */
    private void returnToMain() {
        sharedImage = null;
        sharedText = null;
        startActivity(MainActivity.createLaunchIntent(IncomingSharedDataActivity.this));
        finish();
    }

    private boolean loadSharedContent() {
        messageInput = findViewById(R.id.inputText);
        String type = getIntent().getType();
        if (type.equals("text/plain")) {
            sharedImage = null;
            messageInput.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            return true;
        } else if (type.startsWith("image/")) {
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                if (!isImageFetched || sharedImage == null) {
                    sharedImage = MediaCache2.decodeBitmapFromUri(getContentResolver(), imageUri);
                    // Only a successful decode marks the image fetched, so a failed decode is
                    // tried again on recreation.
                    isImageFetched = (sharedImage != null);
                }

                final ImageView contentImg = findViewById(R.id.imagefirst);
                contentImg.setImageBitmap(sharedImage);
            } else {
                // An image share without a stream URI is handled as text with whatever is in the
                // input.
                sharedImage = null;
            }
            return true;
        }

        return false;
    }

    private View.OnClickListener createSendListener() {
        return this::onSendClicked;
    }

    /**
     * Needs some text or an image and a logged-in user id, then routes by the active tab.
     */
    private void onSendClicked(View v) {
        // grab the user message and make sure it's not empty
        sharedText = messageInput.getText().toString().trim();
        if (sharedText.length() == 0 && sharedImage == null) {
            return;
        }

        // only a logged-in user can send
        if (ContactCache.getInstance().getCurrentUserId() == null
                || ContactCache.getInstance().getCurrentUserId().length() == 0) {
            return;
        }

        // depending on active screen, post to the correct section
        switch (tab) {
            case Pulse:
                if (canSendPulse()) {
                    // Text unless the image is both present and marked fetched.
                    boolean isTxt = !(sharedImage !=null && isImageFetched);
                    if (isTxt) {
                        sendPulse(sharedText, MessageKind.Text);
                    } else {
                        sendImagePulse();
                    }
                }
                break;

            case Socialize:
                openFriendsConversation();
                break;

            case Questions:
                sendQuestion();
                break;
        }
    }

    /**
     * The limit is 12*60*60*1000 = 43,200,000 ms. An app installed five hours ago has a
     * firstInstallTime later than now minus twelve hours, so the dialog shows and this returns
     * false. If the package lookup throws, the error is logged and posting is allowed.
     */
    private boolean canSendPulse() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // new installs must wait 12 hours before posting a pulse
            if (packageInfo.firstInstallTime > ChatText.nowMillis() - (12*60*60*1000)) {
                final AlertDialog readTutorialDialog = new AlertDialog.Builder(this).create();
                readTutorialDialog.setTitle("Please wait");
                readTutorialDialog.setMessage("There is a 12-hour restriction on new users when creating a new World Post. In the meantime, try posting some comments to other Pulses ^.^");
                readTutorialDialog
                        .setButton(DialogInterface.BUTTON_POSITIVE, "Ok", IncomingSharedDataActivity::ignoreDialog);

                readTutorialDialog.show();
                return false;
            }
        } catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "Failed to prompt on canSendPulse");
        }
        return true;
    }

    private static void ignoreDialog(DialogInterface dialogInterface, int i) {
        // do nothing, we are not interested on the outcome of this dialog
    }

    /**
     * Shows progress and builds the post from the emotion at categoryIndex and the current scope.
     * The third argument is the negation of the switch's current state, read from the view rather
     * than from isAnonymousPulse.
     */
    private void sendPulse(String sharedTxt, MessageKind kind) {
        progressDialog.show(getSupportFragmentManager(), toString());

        SwitchCompat privacySwitch = findViewById(R.id.privacySwitch);
        Spinner spinnerCategories = findViewById(R.id.categoriesSpinner);
        Emotion selectedEmotion =
                Emotion.fromName(spinnerCategories.getItemAtPosition(categoryIndex).toString());

        CreatePulsePost postTask =
                new CreatePulsePost(sharedTxt, kind, !privacySwitch.isChecked(),
                        selectedEmotion, pulseScope);
        postTask.setListener(new CreatePulsePost.PulsePostCallback() {
            @Override
            public void onError(String message) {
                progressDialog.finishProgress();

                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }

            @Override
            public void onPosted(String pulseId) {
                progressDialog.finishProgress();

                // Stores the tab and scope so the main screen opens on Pulse with the same
                // audience.
                UserPrefs.getInstance().setTabIndex(HomeSection.Pulse.ordinal());
                UserPrefs.getInstance().setPulseScope(pulseScope.ordinal());

                returnToMain();
            }
        });
        postTask.send();
    }

    /**
     * Two steps: the bitmap is uploaded under the name userId + type marker + timestamp, then
     * onSuccess caches it locally and posts a pulse whose body is that name, "@", then the
     * caption. Each step shows and ends its own progress dialog.
     */
    private void sendImagePulse() {
        progressDialog.show(getSupportFragmentManager(), toString());

        String imageName = ContactCache.getInstance().getCurrentUserId()
                + MediaCache2.getTypeMarker(MessageKind.Image)
                + ChatText.nowMillis();
        SendImageTask imageCallback = new SendImageTask(sharedImage, imageName, ScreenType.Pulse);
        imageCallback.setListener(new SendImageTask.SendImageListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();

                // cache this right away
                PulseCache.getInstance().saveBitmap(imageName, sharedImage);
                // For image name N and caption "hi", the posted body is "N@hi".
                sendPulse(imageName + "@" + sharedText, MessageKind.Image);
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();

                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        imageCallback.send();
    }

    /**
     * Text questions need at least 25 characters and image questions at least 4. Users under 120
     * points are also blocked when MessageCache.isLinkOnly flags the text, and image questions
     * need 120 points outright.
     */
    private void sendQuestion() {
        boolean isTxt = !(sharedImage !=null && isImageFetched);

        int minLength = isTxt ? 25 : 4;

        // users below 120 points may not send text that fails the message check
        boolean isOldSpammer =
                ContactCache.getInstance().getCurrentContact().point < 120
                        && MessageCache.getInstance().isLinkOnly(sharedText);

        if (sharedText.length() < minLength || isOldSpammer) {
            UiUtils.showInfoDialog(this,
                    getResources().getString(R.string.tooshort),
                    getResources().getString(R.string.tooshortdetail));
            return;
        }

        // Category comes from the grid's current selection, not from the restored field.
        questionCategory = ((CategoryAdapter) ((RecyclerView) findViewById(
                        R.id.gridCategories)).getAdapter())
                .getSelectedItem().category;

        if (isTxt) {
            // The id is ":" plus the timestamp, then underscore-joined fields where the category
            // segment is ordinal minus one. Timestamp 1000 with ordinal 3 gives
            // ":1000_0_2_0_0_0_0". The task gets only the ":1000" part; the full id keys the local
            // conversation.
            final String partialMessageId = ":" + ChatText.nowMillis();
            final String messageId = partialMessageId + "_"
                    + 0 + "_"
                    + (questionCategory.ordinal() - 1) + "_"
                    + 0 + "_"
                    + 0 + "_"
                    + 0 + "_"
                    + 0;
            final ChatMessage newMessage = new ChatMessage(messageId, sharedText,
                    Perspective.Self, "Sending", MessageKind.Text);
            final Conversation newConversation = new Conversation(messageId,
                    ConversationType.WorldAnonymousSent, ReadState.Read,
                    AnswerState.FirstAsk, questionCategory,
                    false,
                    GenderFilter.All, AgeRange.All, false);
            // Stored locally first so the conversation view can show the "Sending" message at
            // once.
            ConversationStore.getInstance().addMessage(newMessage, newConversation);
            SendMessageTask textTask = new SendMessageTask(partialMessageId, sharedText, 0,
                    AnswerState.FirstAsk, newConversation.kind,
                    newConversation.filter,
                    newConversation.scope, newConversation.archived);
            textTask.setCallback(new SendMessageTask.SendMessageListener() {
                @Override
                public void onDone() {
                    // Statics are cleared whether the send succeeds or fails.
                    sharedImage = null;
                    sharedText = null;
                }

                @Override
                public void onError(String message) {
                    sharedImage = null;
                    sharedText = null;

                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
                }
            });
            textTask.send();
            // The view opens as soon as the send starts, without waiting for a result, and this
            // screen is not finished.
            startActivity(ConvoViewWorldActivity.createIntent(this, messageId)); // open convo view
        } else {
            // sending photo question
            if (ContactCache.getInstance().getCurrentContact().point < 120) {
                UiUtils.showInfoDialog(this,
                        getResources().getString(R.string.lowreputation),
                        getResources().getString(R.string.lowreputationdetail));
                return;
            }

            // One timestamp is shared by the file name "userId?now", the message body
            // "userId?now@caption" and the id, so all three refer to the same photo.
            final long now = ChatText.nowMillis();
            final String photoFileName =
                    String.format(Locale.getDefault(), "%s?%d",
                            ContactCache.getInstance().getCurrentUserId(), now);
            final String composite =
                    String.format(Locale.getDefault(), "%s?%d@%s",
                            ContactCache.getInstance().getCurrentUserId(), now, sharedText);
            final String partialMessageId = ":" + now;
            final String messageId = partialMessageId + "_"
                    + 0 + "_"
                    + (questionCategory.ordinal() - 1) + "_"
                    + 0 + "_"
                    + 0 + "_"
                    + 0 + "_"
                    + 0;
            final ChatMessage newMessage = new ChatMessage(messageId, composite, now,
                    Perspective.Self, "Sending", MessageKind.Image);
            final Conversation newConversation = new Conversation(messageId,
                    ConversationType.WorldAnonymousSent, ReadState.Read,
                    AnswerState.FirstAsk, questionCategory,
                    false,
                    GenderFilter.All, AgeRange.All, false);
            ConversationStore.getInstance().addImageMessage(newMessage, newConversation,
                    sharedImage,true);
            // Gets the partial id and file name, matching the text path, together with the bitmap
            // and caption.
            SendPhotoTask photoTask = new SendPhotoTask(sharedImage,
                    photoFileName, partialMessageId, sharedText,
                    0, AnswerState.FirstAsk,
                    newConversation.kind, newConversation.filter,
                    newConversation.scope, newConversation.archived);
            photoTask.setListener(new SendPhotoTask.SendPhotoListener() {
                @Override
                public void onDone() {
                    sharedImage = null;
                    sharedText = null;
                }

                @Override
                public void onError(String message) {
                    sharedImage = null;
                    sharedText = null;

                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
                }
            });
            photoTask.send();
            startActivity(ConvoViewWorldActivity.createIntent(this, messageId)); // open convo view
        }
    }

    /**
     * Valid only with a picked pair whose username is not empty and whose display name still
     * equals the field text; typing after picking fails the check and reopens the dropdown. Only
     * the non-anonymous radio button gives a normal message; any other checked state, including
     * none, gives an anonymous one.
     */
    private void openFriendsConversation() {
        if (recipient == null || recipient.first.isEmpty()
                || !recipient.second.equals(recipientView.getText().toString())) {
            UiUtils.showToast(getApplicationContext(), "Please select valid recipient.", Toast.LENGTH_SHORT);
            recipientView.showDropDown();
            return;
        }

        MessageType chatScenario = privacyGroup.getCheckedRadioButtonId() == R.id.radioNonAnonymously
                ? MessageType.FriendNormalMessage : MessageType.FriendAnonymousMessage;
        Intent intent =
                ConvoViewFriendsActivity.createIntent(this,
                        ConvoViewFriendsActivity.encodeTitle(recipient.first, chatScenario),
                        chatScenario,
                        true);
        startActivity(intent);
    }

    /**
     * Tab handlers set the tab, then redraw the tabs and the caption, because the hint depends on
     * the tab.
     */
    private void onQuestionsTabClicked(View v) {
        tab = HomeSection.Questions;
        updateTabs();
        updateCaptionUi();
    }

    private void onPulseTabClicked(View v) {
        tab = HomeSection.Pulse;
        updateTabs();
        updateCaptionUi();
    }

    private void onSocialTabClicked(View v) {
        tab = HomeSection.Socialize;
        updateTabs();
        updateCaptionUi();
        // Focus opens the recipient dropdown through the focus listener.
        recipientView.requestFocus();
    }
}
