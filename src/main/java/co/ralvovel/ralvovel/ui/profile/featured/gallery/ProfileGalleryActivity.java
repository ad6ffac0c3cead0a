/*
 * Shows one user's gallery posts in a wrapping grid. The owner can add text, photo, camera or
 * audio posts, pin or delete them, and edit social links; other users can report a post, and
 * special users decide on reported posts. The profile and owner flag are resolved first and drive
 * the adapter, add button, links and privacy menu. Each server action shows the progress dialog,
 * sends a task and, on success, refills the adapter from MediaCache on the UI thread, while errors
 * end the progress and show a toast.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ImageEditText;
import co.ralvovel.ralvovel.ui.conversation.stickers.ConvoClipsNewTextDialog;
import co.ralvovel.ralvovel.ui.more.SettingPrivacyMediaActivity;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.ListenerHub;
import app.cache.MediaCache;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.data.MediaMessage;
import app.data.Poll;
import app.data.UserProfile;

import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.UserRelation;

import app.network.AddGalleryPost;
import app.network.DeleteGalleryPost;
import app.network.ReportGalleryPost;
import app.network.ReportedGalleryRequest;
import app.network.UserGalleryPin;
import app.network.UserGalleryPosts;
import app.network.UserGalleryUpdateTask;

import app.posting.ComposeBaseActivity;

import app.profile.widget.GalleryAdapter;
import app.profile.widget.LinksPopupWindow;

import app.settings.UserPrefs;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class ProfileGalleryActivity extends ComposeBaseActivity implements ConvoClipsNewTextDialog.TextSavedListener, ListenerHub.RefreshListener, LinkInputDialog.LinkSubmitListener {

    private RecyclerView galleryList;
    /**
     * Result sent back when leaving through the home button: 0 (RESULT_CANCELED) from onCreate,
     * and -1 (RESULT_OK) once refresh has run.
     */
    private int resultCode;
    private UserProfile profile;
    /**
     * True when the shown profile's username equals the current user id; it decides the add
     * button, the links editing, the privacy menu item and the adapter's owner mode.
     */
    private boolean isOwner;
    /**
     * Replaced by a new popup each time the add-links button is tapped.
     */
    private LinksPopupWindow linksPopup;
    private FloatingActionButton newGalleryButton;

    public static Intent newIntent(Context context, String username) {
        Intent intent = new Intent(context, ProfileGalleryActivity.class);
        intent.putExtra("username", username);
        return intent;
    }

    @Override
    protected void onImageCropped(Uri croppedImageUri) {
        // The cropped image is decoded with sampling down to the medium size in both dimensions,
        // then posted with an empty file name.
        Bitmap croppedImage = MediaCache2.decodeSampledBitmapFromUri2(
                getContentResolver(), croppedImageUri, MediaCache2.getMediumSize(), MediaCache2.getMediumSize());
        sendImagePost(croppedImage, "");
    }

    @Override
    protected void onImageCaptioned(Bitmap image, String fileName) {

    }

    @Override
    protected void onImagePicked(Uri imageUri) {
        // Picked images are not posted directly; they go through cropping at the medium size and
        // come back through onImageCropped.
        startCrop(imageUri, MediaCache2.getMediumSize());
    }

    @Override
    protected void onPhotoCaptured(Uri imageUri) {
        // When the auto-save preference is on, the full captured photo is saved to the device
        // gallery before cropping, so the saved copy is the uncropped one.
        if (UserPrefs.getInstance().cache.isAutoSavePhotoTaken()) {
            Bitmap bitmap = MediaCache2.decodeBitmapFromUri(getContentResolver(), imageUri);
            MediaCache2.getInstance().saveImageToGallery(bitmap, this);
        }
        startCrop(imageUri, MediaCache2.getMediumSize());
    }

    @Override
    protected void sendAudioPost(byte[] audioFilePath, int duration, String fileName) {
        // Null or empty audio is ignored, and so is any request while an upload is already in
        // progress; the flag is set before the upload starts so a second tap cannot start another.
        if (audioFilePath != null && audioFilePath.length != 0 && !uploading) {
            uploading = true;

            long timestamp = ChatText.nowMillis();
            // The media name joins the current user id, the audio type marker and the current time
            // in milliseconds, so two recordings by one user differ by timestamp.
            String name = ContactCache.getInstance().getCurrentUserId()
                    + MediaCache2.getTypeMarker(MessageKind.Audio) + timestamp;
            MediaMessage audioMessage = new MediaMessage(
                    name, audioFilePath, ContactCache.getInstance().getCurrentUserId(), timestamp, duration);
            uploadAudio(audioMessage, fileName, ScreenType.Profile, MediaCache.getInstance());
        }
    }

    @Override
    protected void sendImagePost(Bitmap bitmap, String fileName) {
        uploadImage(bitmap, fileName, ScreenType.Profile, MediaCache.getInstance());
    }

    @Override
    protected void sendPost(final String text, final MessageKind kind, final Bitmap bitmap, final MediaMessage audioMessage) {
        // An empty text, or any call while uploading is set, returns without showing progress or
        // sending anything.
        if (text.length() == 0 || uploading) {
            return;
        }

        uploading = true;
        progressDialog.show(getSupportFragmentManager(), toString());
        AddGalleryPost uploadTask = new AddGalleryPost(text, kind);
        uploadTask.setListener(new AddGalleryPost.Callback() {
            @Override
            public void onError(String error) {
                uploading = false;
                progressDialog.finishProgress();

                // Only this exact connection-failure message offers a retry; any other error text,
                // even a similar one, falls through to a plain toast.
                if (kind == MessageKind.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
                    // The file name is the second piece of the text after ChatText.splitAtSign, so
                    // image and audio post texts must split into at least two pieces or this index
                    // fails.
                    String fileName = ChatText.splitAtSign(text)[1];
                    showImageUploadRetry(bitmap, fileName);
                }
                else if (kind == MessageKind.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String fileName = ChatText.splitAtSign(text)[1];
                    showAudioUploadRetry(audioMessage, fileName, ScreenType.Profile, MediaCache.getInstance());
                }
                else {
                    UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onPosted(String newPoll) {
                progressDialog.finishProgress();

                uploading = false;
                // Scrolls to the top first, so the new post, which the reload is expected to place
                // first, is in view.
                galleryList.scrollToPosition(0);
                reloadGalleryOnUiThread();
            }
        });
        uploadTask.send();
    }

    private void reloadGalleryOnUiThread() {
        // Wraps the adapter refill in runOnUiThread, so every network callback and the refresh
        // listener can call it from any thread.
        runOnUiThread(() -> updateGalleryAdapter());
    }

    private void updateGalleryAdapter() {
        ((GalleryAdapter) galleryList.getAdapter()).setItems(
                MediaCache.getInstance().getItems(profile.username));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item's group id carries the adapter position of the post whose context menu was
        // opened.
        int position = item.getGroupId();
        // Checked against the current item count, since the list may have shrunk after the menu
        // opened; out-of-range positions go to the superclass.
        if (position < galleryList.getAdapter().getItemCount()) {
            Poll gallery = ((GalleryAdapter)galleryList.getAdapter()).getItem(position);
            // The action is chosen by the item's title text, so the menu must use exactly Report,
            // Pin, Unpin or Delete; any other title in range is still consumed and returns true.
            switch (item.getTitle().toString()) {
                case "Report": {
                    // Special users get a moderation choice that sends a decision for the post;
                    // everyone else gets a yes/cancel confirmation that files a report.
                    if (ContactCache.isSpecialUser()) {
                        AlertDialog alert = new AlertDialog.Builder(this).create();
                        alert.setTitle("Admin Options");
                        alert.setMessage("doNothing or remove?");
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "remove", (dialog, which) -> onRemoveClicked(gallery, dialog, which));
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "doNothing", (dialog, which) -> onDoNothingClicked(gallery, dialog, which));
                        alert.show();
                    } else {
                        AlertDialog alert = new AlertDialog.Builder(this).create();
                        alert.setTitle("Report Gallery");
                        alert.setMessage("Report inappropriate content?");
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                                (dialog, which) -> onReportConfirmed(gallery, dialog, which));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                        alert.show();
                    }
                    break;
                }
                case "Pin":
                // Pin and Unpin share one request; the server task receives only the summary and
                // post id, not which way to toggle.
                case "Unpin": {
                    togglePin(gallery);
                    break;
                }
                case "Delete": {
                    deletePost(gallery);
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void onReportConfirmed(Poll gallery, DialogInterface dialog, int which) {
        reportPost(gallery);
    }

    private void onDoNothingClicked(final Poll gallery, DialogInterface dialog, int id) {
        removePostWithReason(gallery, "doNothing");
    }

    private void onRemoveClicked(final Poll gallery, DialogInterface dialog, int id) {
        removePostWithReason(gallery, "remove");
    }

    private void removePostWithReason(final Poll gallery, String decision) {
        progressDialog.show(getSupportFragmentManager(), toString());
        // The decision string is either remove or doNothing, chosen by the dialog button, and is
        // sent with the post's summary and id.
        ReportedGalleryRequest decisionRequest = new ReportedGalleryRequest(gallery.summary, gallery.postId, decision);
        decisionRequest.setListener(new ReportedGalleryRequest.ReportedGalleryListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // On success the gallery is refilled, so a removed post drops out if MediaCache no
                // longer lists it.
                reloadGalleryOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        decisionRequest.send();
    }

    private void reportPost(Poll gallery) {
        progressDialog.show(getSupportFragmentManager(), toString());
        // The report names the post id with the fixed category Gallery; success only shows a toast
        // and does not change the list.
        ReportGalleryPost reportTask = new ReportGalleryPost(gallery.postId, "Gallery");
        reportTask.setListener(new ReportGalleryPost.ReportCallback() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, "Post Reported", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, error, Toast.LENGTH_LONG);
            }
        });
        reportTask.send();
    }

    private void togglePin(final Poll gallery) {
        progressDialog.show(getSupportFragmentManager(), toString());
        UserGalleryPin pinTask = new UserGalleryPin(gallery.summary, gallery.postId);
        pinTask.setListener(new UserGalleryPin.UserGalleryPinListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // Scrolls to the top before the refill, where a newly pinned post would be
                // expected to appear.
                galleryList.scrollToPosition(0);
                reloadGalleryOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        pinTask.send();
    }

    private void deletePost(final Poll gallery) {
        progressDialog.show(getSupportFragmentManager(), toString());
        DeleteGalleryPost deleteTask = new DeleteGalleryPost(gallery.postId);
        deleteTask.setListener(new DeleteGalleryPost.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                reloadGalleryOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        deleteTask.send();
    }

    private void showAddMenu(View v) {
        // Anchored to the add button rather than the clicked view, and opened above it toward the
        // end edge.
        PopupMenu popup = new PopupMenu(ProfileGalleryActivity.this, newGalleryButton, Gravity.TOP | Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        // setOptionalIconsVisible is only reachable on the AppCompat MenuBuilder, so the cast is
        // guarded; other menu types show without icons.
        if (popup.getMenu() instanceof androidx.appcompat.view.menu.MenuBuilder) {
            androidx.appcompat.view.menu.MenuBuilder menuHelper;
            menuHelper = (androidx.appcompat.view.menu.MenuBuilder) popup.getMenu();
            menuHelper.setOptionalIconsVisible(true);
        }
        inflater.inflate(R.menu.menu_profile_gallery_add, popup.getMenu());

        // Icons are tinted after inflation, since the items only exist once the menu resource is
        // inflated.
        tintIcon(popup.getMenu().findItem(R.id.menu_text).getIcon());
        tintIcon(popup.getMenu().findItem(R.id.menu_camera).getIcon());
        tintIcon(popup.getMenu().findItem(R.id.menu_photos).getIcon());
        tintIcon(popup.getMenu().findItem(R.id.menu_audio).getIcon());

        // Menu clicks are routed into onOptionsItemSelected, where the text, camera, photos and
        // audio ids are handled next to the toolbar items.
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    private void showLinksPopup(View anchor) {
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_profile_gallery_links, null, false);
        linksPopup = new LinksPopupWindow(contentView, createLinksClickListener());
        // The negative vertical offset of 246 dp shifts the dropdown upward from its anchor
        // instead of opening below it.
        linksPopup.showAsDropDown(anchor, 0, -MediaCache2.dpToPx(getResources(), 246), Gravity.TOP);
    }

    private View.OnClickListener createLinksClickListener() {
        return v -> showAddLinkDialog(v);
    }

    private void showAddLinkDialog(View v) {
        // Views without a tag are ignored; a tagged view must hold an Integer, which becomes the
        // link type key.
        if (v.getTag() == null) {
            return;
        }

        int linkType = (Integer) v.getTag();

        LinkInputDialog linkInputDialog = new LinkInputDialog(linkType);
        linkInputDialog.setListener(this);
        linkInputDialog.show(getSupportFragmentManager(), "ProfileGalleryLinkAddDialog");
    }

    @Override
    public void onLinkSubmitted(int type, String linkName) {
        progressDialog.show(getSupportFragmentManager(), toString());
        // The type is sent as a string, matching the string keys read back in bindSocialLinks; on
        // success the links section is rebuilt.
        UserGalleryUpdateTask linkTask = new UserGalleryUpdateTask(String.valueOf(type), linkName);
        linkTask.setListener(new UserGalleryUpdateTask.UserGalleryUpdateListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                updateLinks();
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
            }
        });
        linkTask.send();
    }

    private void openSocialLink(int type, String profileId) {
        String url = null;
        // Only types 0 to 3 build an address from the profile id; any other type leaves url null
        // and shows Invalid Link instead of starting a view intent.
        switch (type) {
            case 0: url = "https://facebook.com/" + profileId; break;
            case 1: url = "https://instagram.com/" + profileId; break;
            case 2: url = "https://dorberel.com/add/" + profileId; break;
            case 3: url = "https://tiktok.com/@" + profileId; break;
        }
        if (url == null) {
            UiUtils.showToast(getApplicationContext(), "Invalid Link", Toast.LENGTH_SHORT);
        }
        else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void tintIcon(Drawable icon) {
        if (icon != null) {
            // mutate gives this icon its own state, so the tint does not spread to other places
            // that share the same drawable.
            icon.mutate();
            icon.setColorFilter(getColor(R.color.darkTextColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_gallery);

        // Must run first, because the adapter, the add button and the links below all read profile
        // and isOwner.
        loadProfile();

        resultCode = 0;
        captionInput = (ImageEditText) findViewById(R.id.inputText);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        // The values 0, 1 and 2 are the Flexbox constants for row direction, wrapping lines and
        // centered item alignment.
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setAlignItems(2);
        galleryList = findViewById(R.id.galleryList);
        galleryList.setLayoutManager(layoutManager);
        int screenWidth = UiUtils.getScreenWidth(this);
        // Cell width is a third of the screen minus two 2 dp margins, capped at 200 dp; for a 1080
        // px screen where 2 dp is 6 px and 200 dp is 600 px, the width is 360 - 12 = 348, under
        // the 600 cap.
        int width = screenWidth / 3 - (MediaCache2.dpToPx(getResources(), 2) * 2);
        width = Math.min(width, MediaCache2.dpToPx(getResources(), 200));
        // The adapter starts from whatever MediaCache already holds for this user, so cached posts
        // show before the fetch returns.
        galleryList.setAdapter(new GalleryAdapter(
                MediaCache.getInstance().getItems(profile.username), isOwner, width));

        setupNewGalleryButton();
        updateLinks();

        // Runs after the adapter is set, since the loaded posts are put into it.
        fetchGallery();
        // Registers as the single refresh listener; onDestroy clears it so refresh calls stop
        // reaching a finished screen.
        ListenerHub.setRefreshListener(this);
    }

    @Override
    public void refresh() {
        runOnUiThread(() -> clearSelectionAndRefresh());
    }

    private void clearSelectionAndRefresh() {
        // -1 is RESULT_OK, so after any refresh the caller is told something changed when the user
        // leaves through home.
        resultCode = -1;
        updateTitle();
        reloadGalleryOnUiThread();
    }

    @Override
    protected void onDestroy() {
        ListenerHub.setRefreshListener(null);
        super.onDestroy();
    }

    private void loadProfile() {
        String username = getIntent().getStringExtra("username");
        // A missing or empty username extra means the current user's own gallery.
        if (username == null || username.isEmpty()) {
            username = ContactCache.getInstance().getCurrentUserId();
        }
        UserProfile profile = ContactCache.getInstance().getContacts().get(username);
        // Unknown users get a new Stranger profile added to the contact cache, so later code has a
        // profile to read.
        if (profile == null) {
            profile = new UserProfile(username, UserRelation.Stranger);
            ContactCache.getInstance().addContact(profile);
        }

        // The field takes the instance stored in the contact map rather than the local variable.
        this.profile = ContactCache.getInstance().getContacts().get(username);

        isOwner = this.profile.username.equals(
                ContactCache.getInstance().getCurrentUserId());
        updateTitle();
    }

    private void updateTitle() {
        String title = MediaCache.getInstance().getInfo(profile.username).formatViews();
        // Falls back to the profile's privacy label when the formatted views text is empty.
        setTitle((title.length() > 0) ? title : profile.privacyLabel());
    }

    @SuppressLint("RestrictedApi")
    private void setupNewGalleryButton() {
        newGalleryButton = findViewById(R.id.newGallery);
        newGalleryButton.setOnClickListener(v -> showAddMenu(v));
        // The add button is shown only for the owner; for others it is removed from the layout
        // with GONE.
        newGalleryButton.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }

    private void updateLinks() {
        if (isOwner) {
            // The owner's links come from the local preferences cache, and other users' links come
            // from the JSON in their cached gallery info.
            findViewById(R.id.addLinks).setVisibility(View.VISIBLE);
            findViewById(R.id.addLinks).setOnClickListener(v -> showLinksPopup(v));
            bindSocialLinks(UserPrefs.getInstance().cache.getSocialLinks());
        }
        else {
            bindSocialLinks(MediaCache.getInstance().getInfo(profile.username).json);
            findViewById(R.id.addLinks).setVisibility(View.GONE);
            // Hidden after bindSocialLinks runs, which overrides the spacer visibility it set, so
            // non-owners never see the spacer.
            findViewById(R.id.spacer).setVisibility(View.GONE);
        }
    }

    // Keys: "0" Facebook, "1" Instagram, "2" Snapchat, "3" TikTok
    private void bindSocialLinks(JSONObject socialLinks) {
        try {
            // Becomes true once any of the four keys is present; it drives the spacer and, with
            // isOwner, the whole links row.
            boolean visible = false;

            if (socialLinks.has("0")) {
                visible = true;
                String id = socialLinks.getString("0");
                findViewById(R.id.link_facebook).setVisibility(View.VISIBLE);
                findViewById(R.id.link_facebook).setOnClickListener(v -> onFacebookLinkClick(id, v));
            }
            else {
                findViewById(R.id.link_facebook).setVisibility(View.GONE);
            }

            if (socialLinks.has("1")) {
                visible = true;
                String id = socialLinks.getString("1");
                findViewById(R.id.link_instagram).setVisibility(View.VISIBLE);
                findViewById(R.id.link_instagram).setOnClickListener(v -> onInstagramLinkClick(id, v));
            }
            else {
                findViewById(R.id.link_instagram).setVisibility(View.GONE);
            }

            if (socialLinks.has("2")) {
                visible = true;
                String id = socialLinks.getString("2");
                findViewById(R.id.link_snapchat).setVisibility(View.VISIBLE);
                findViewById(R.id.link_snapchat).setOnClickListener(v -> onSnapchatLinkClick(id, v));
            }
            else {
                findViewById(R.id.link_snapchat).setVisibility(View.GONE);
            }

            if (socialLinks.has("3")) {
                visible = true;
                String id = socialLinks.getString("3");
                findViewById(R.id.link_tiktok).setVisibility(View.VISIBLE);
                findViewById(R.id.link_tiktok).setOnClickListener(v -> onTiktokLinkClick(id, v));
            }
            else {
                findViewById(R.id.link_tiktok).setVisibility(View.GONE);
            }

            findViewById(R.id.spacer).setVisibility(visible ? View.VISIBLE : View.GONE);
            // The owner always sees the links row, even with no links, so the add-links button
            // stays reachable.
            findViewById(R.id.socialLinks).setVisibility(visible || isOwner ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            // On any failure, such as a null object or a non-string value, all four link buttons
            // are hidden, while the spacer and row keep their previous visibility.
            findViewById(R.id.link_facebook).setVisibility(View.GONE);
            findViewById(R.id.link_instagram).setVisibility(View.GONE);
            findViewById(R.id.link_snapchat).setVisibility(View.GONE);
            findViewById(R.id.link_tiktok).setVisibility(View.GONE);
        }
    }

    private void onFacebookLinkClick(String id, View view) {
        openSocialLink(0, id);
    }

    private void onInstagramLinkClick(String id, View view) {
        openSocialLink(1, id);
    }

    private void onSnapchatLinkClick(String id, View view) {
        openSocialLink(2, id);
    }

    private void onTiktokLinkClick(String id, View view) {
        openSocialLink(3, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);

        // The privacy settings item is only visible on the owner's own gallery.
        if (isOwner) {
            menu.findItem(R.id.menu_privacy).setVisible(true);
        }
        else {
            menu.findItem(R.id.menu_privacy).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns resultCode before finishing, so the caller learns whether a refresh
                // happened.
                setResult(resultCode);
                finish();
                return true;
            case R.id.menu_privacy:
                startActivity(SettingPrivacyMediaActivity.newIntent(this));
                return true;

            case R.id.menu_text:
                showTextDialog();
                return true;
            case R.id.menu_camera:
                takePhoto();
                return true;
            case R.id.menu_photos:
                pickPhoto();
                return true;
            case R.id.menu_audio:
                // Starts audio recording with an empty caption.
                startVoiceCaption("");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTextSubmitted(String text) {
        // Five backgrounds; tryCount matches the array length, so nextInt returns an index from 0
        // to 4.
        final int[] themeBackgrounds = {
                R.drawable.theme_offerhelp0,
                R.drawable.theme_offerhelp1,
                R.drawable.theme_offerhelp2,
                R.drawable.theme_offerhelp3,
                R.drawable.theme_offerhelp4
        };

        int tryCount = 5;
        int rand = new Random().nextInt(tryCount);
        Bitmap background = BitmapFactory.decodeResource(getResources(), themeBackgrounds[rand]);
        // The chosen background is scaled to 1000 by 1000 px and the text is drawn onto it; the
        // post bitmap is then read back from the share_image PNG cache entry, so this call must
        // come first.
        MediaCache2.createShareImage(this, text,
                Bitmap.createScaledBitmap(background, 1000, 1000, false), 0);
        Bitmap textImage = MediaCache2.loadCachedBitmap("share_image", ImageFormat.PNG);

        // The text becomes an image post through the same upload path as photos, with an empty
        // file name.
        sendImagePost(textImage, "");
    }

    private void showTextDialog() {
        ConvoClipsNewTextDialog dialog = new ConvoClipsNewTextDialog();
        // Not cancelable, so the dialog closes only through its own buttons.
        dialog.setCancelable(false);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "ConvoClipsTextDialog");
    }

    private void fetchGallery() {
        progressDialog.show(getSupportFragmentManager(), toString());
        UserGalleryPosts task = new UserGalleryPosts(profile.username);
        task.setListener(new UserGalleryPosts.UserGalleryPostsListener() {
            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onPostsLoaded(ArrayList<Poll> polls) {
                progressDialog.finishProgress();
                // The adapter is refilled from MediaCache, not from the polls argument; polls only
                // decides whether the empty-result toast appears.
                reloadGalleryOnUiThread();
                updateTitle();
                updateLinks();

                // A null or empty result still refreshes the title and links before the N/A toast.
                if (polls == null || polls.size() == 0) {
                    UiUtils.showToast(ProfileGalleryActivity.this, "N/A", Toast.LENGTH_SHORT);
                }
            }
        });
        task.send();
    }
}
