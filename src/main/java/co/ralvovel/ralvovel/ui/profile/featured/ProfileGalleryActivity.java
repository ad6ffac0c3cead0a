/*
 * Shows one user's profile gallery as a grid of posts. The owner can add text, camera, photo and
 * audio posts, visitors can like the gallery or report posts, and admins get moderation choices.
 * onCreate resolves the user, fills a GalleryAdapter from ProfileStore and starts LoadGalleryTask.
 * Each server action follows one pattern: show the inherited progressDialog, run a task, then
 * cancel the dialog and either refresh the adapter from ProfileStore on the UI thread or toast the
 * error. The activity is the SyncManager gallery listener from onCreate until onDestroy, and
 * resultCode records whether a sync update arrived.
 */
package co.ralvovel.ralvovel.ui.profile.featured;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import util.CommonUtils;
import util.ImageUtils;
import util.PonderStore;
import util.ProfileStore;
import util.SessionManager;
import util.SyncManager;
import util.ToastHelper;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.stickers.ConvoClipsNewTextDialog;
import co.ralvovel.ralvovel.ui.more.account.SettingAccountActivity;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import settings.AccountSettings;

import types.ClipContext;
import types.FileFormat;
import types.MediaType;
import types.Relationship;

import tasks.DeleteGalleryPostTask;
import tasks.LikeGalleryTask;
import tasks.LoadGalleryTask;
import tasks.ModerateContentTask;
import tasks.PinGalleryPostTask;
import tasks.ReportContentTask;
import tasks.UploadGalleryTask;

import java.util.ArrayList;
import java.util.Random;

import data.AudioClip;
import data.GalleryPost;
import data.Subject;
import data.User;

import base.MediaUploadActivity;

import adapters.GalleryAdapter;

public class ProfileGalleryActivity extends MediaUploadActivity implements ConvoClipsNewTextDialog.TextClipListener, SyncManager.GalleryListener {

    /**
     * Starts as RESULT_CANCELED in onCreate and becomes RESULT_OK only through resetAndRefresh. It
     * is handed to setResult only on the home (up) action.
     */
    private int resultCode;
    private User gallery;
    private RecyclerView galleryList;
    private FloatingActionButton newGalleryButton;
    /**
     * True when the shown gallery belongs to the session user. It decides the add button's
     * visibility, which menu items appear, and the flag passed to the adapter.
     */
    private boolean isOwner;

    /**
     * Sends the admin's moderation choice, "doNothing" or "remove", through ModerateContentTask as
     * the post's new caption text. On success the adapter is refreshed from ProfileStore rather
     * than edited locally.
     */
    private void updateCaption(final GalleryPost post, String caption) {
        progressDialog.show(getSupportFragmentManager(), toString());
        ModerateContentTask task = new ModerateContentTask(post.owner, post.id, caption);
        task.setCallback(new ModerateContentTask.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.cancel();
                refreshOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }


        });
        task.execute();
    }

    /**
     * Calling mutate first gives this drawable its own state, so the color filter does not tint
     * other users of the same icon resource. A null icon, such as a menu item without one, is
     * skipped.
     */
    private void tintIcon(Drawable icon) {
        if(icon != null) {
            Drawable wrapDrawable = icon;
            wrapDrawable.mutate();
            wrapDrawable.setColorFilter(getColor(R.color.darkTextColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void deleteGallery(final GalleryPost post){
        progressDialog.show(getSupportFragmentManager(), toString());
        DeleteGalleryPostTask task = new DeleteGalleryPostTask(post.id);
        task.setCallback(new DeleteGalleryPostTask.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.cancel();
                refreshOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    /**
     * The task's result list is not put into the adapter directly. onLoaded re-reads the posts
     * from ProfileStore through refreshOnUiThread, then recomputes the title, which may have come
     * with the load.
     */
    private void loadGallery() {
        progressDialog.show(getSupportFragmentManager(), toString());
        LoadGalleryTask task = new LoadGalleryTask(gallery.username);
        task.setCallback(new LoadGalleryTask.Callback() {
            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onLoaded(ArrayList<GalleryPost> posts) {
                progressDialog.cancel();
                refreshOnUiThread();
                updateTitle();
                // A null list and an empty list get the same short toast.
                if(posts == null || posts.size() == 0) {
                    ToastHelper.show(ProfileGalleryActivity.this, "N/A", Toast.LENGTH_SHORT);
                }
            }
        });
        task.execute();
    }

    @Override
    protected void onImageCropped(Uri uri) {
        // The cropped image is loaded scaled to at most the max image size in both dimensions
        // before it goes to the upload path with an empty title.
        Bitmap image = ImageUtils.loadScaledBitmap(getContentResolver(), uri, ImageUtils.getMaxImageSize(), ImageUtils.getMaxImageSize());
        onImageReady(image, "");
    }

    @Override
    protected void onPhotoPicked(Uri uri) {
        cropImage(uri, ImageUtils.getMaxImageSize());
    }

    @Override
    protected void onPhotoCaptured(Uri uri) {
        // The uncropped capture is copied to the device gallery only when the account's
        // save-photos setting is on. Cropping then proceeds either way.
        if(AccountSettings.getInstance().account.isSavePhotosEnabled()) {
            Bitmap backup = ImageUtils.loadBitmap(getContentResolver(), uri);
            ImageUtils.getInstance().saveToDeviceGallery(backup, this);
        }
        cropImage(uri, ImageUtils.getMaxImageSize());
    }

    @Override
    protected void onClipReady(Bitmap image, String audioPath) {
        // Ignore this
    }

    @Override
    public void onTextClipCreated(String imageName) {
        // nextInt(5) yields 0 to 4, which indexes exactly the five theme drawables below. The
        // chosen one is scaled to a 1000 by 1000 bitmap without filtering.
        Random rand = new Random();
        int imageSelect = rand.nextInt(5);

        int[] themeList = new int[]{R.drawable.theme_offerhelp0, R.drawable.theme_offerhelp1, R.drawable.theme_offerhelp2, R.drawable.theme_offerhelp3, R.drawable.theme_offerhelp4};
        int selectedImage = themeList[imageSelect];
        int resize = 1_000;
        Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), selectedImage), resize, resize, false);
        ImageUtils.saveBitmap(this, imageName, image, 0);

        onImageReady(ImageUtils.readSavedBitmap("share_image", FileFormat.PNG), "");
    }

    @Override
    protected void onAudioRecorded(byte[] audio, int duration, String title) {
        // Null or empty audio is dropped. So is any recording that arrives while isUploading is
        // already set, which keeps a second upload from starting on top of the first.
        if(audio == null || audio.length == 0 || isUploading){
            return;
        }
        isUploading = true;
        long ms = CommonUtils.getTime();
        // The clip name is the session username, then the audio type tag, then the current time in
        // milliseconds. For example, a user "ann" at time 1700 gets "ann" plus the tag plus
        // "1700".
        String clipName = SessionManager.getInstance().getUsername() + ImageUtils.getTypeTag(MediaType.Audio) + ms;
        final AudioClip newClip = new AudioClip(clipName, audio, SessionManager.getInstance().getUsername(), ms, duration);
        uploadAudioClip(newClip, title, ClipContext.Profile, ProfileStore.getInstance());
    }

    @Override
    protected void onImageReady(final Bitmap clipPreview, String title) {
        uploadImageClip(clipPreview, title, ClipContext.Profile, ProfileStore.getInstance());
    }


    @Override
    protected void sendMedia(final String path, final MediaType type, final Bitmap preview, final AudioClip clip) {
        // An empty path or an upload already in flight returns at once. Otherwise isUploading is
        // set before the task starts and cleared in both callbacks.
        if(path.length() == 0 || isUploading){
            return;
        }
        isUploading = true;

        progressDialog.show(getSupportFragmentManager(), toString());
        UploadGalleryTask reqPrep = new UploadGalleryTask(path, type);
        reqPrep.setCallback(new UploadGalleryTask.Callback() {
            @Override
            public void onError(String error) {
                isUploading = false;
                progressDialog.cancel();
                // Only this exact connection-failure message makes the code keep the media for a
                // later retry, keyed by the second element of the split path. Images keep their
                // preview bitmap and audio keeps its clip. Any other error, or a different wording
                // of this one, is just shown as a toast.
                if(type == MediaType.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String realPath = CommonUtils.splitPath(path)[1];
                    saveImageForRetry(preview, realPath);
                } else if(type == MediaType.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String realPath = CommonUtils.splitPath(path)[1];
                    saveAudioForRetry(clip, realPath, ClipContext.Profile, ProfileStore.getInstance());
                } else {
                    ToastHelper.show(getApplicationContext(), error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onUploaded(String info) {
                progressDialog.cancel();
                isUploading = false;
                galleryList.h1(0);
                refreshOnUiThread();
            }
        });
        reqPrep.execute();


    }

    @Override
    public void onGalleryUpdated() {
        // A sync update marks the result as OK for the caller and refreshes the title. The adapter
        // itself is not reloaded here.
        runOnUiThread(this::resetAndRefresh);
    }



    private void updateTitle() {
        String title = ProfileStore.getInstance().getGalleryInfo(gallery.username).getTitle();
        // An empty stored gallery title falls back to the user's display name.
        if(title.length() <= 0) {
            title = gallery.getDisplayName();
        }
        setTitle(title);
    }

    private void loadUser() {
        // Without a "username" extra, or with an empty one, the session user's own gallery is
        // shown.
        String username = getIntent().getStringExtra("username");
        if(username == null || username.isEmpty()) {
            username = SessionManager.getInstance().getUsername();
        }
        User g = (User) SessionManager.getInstance().getUsers().get(username);
        // A username missing from the session is added as a Stranger. That way the lookup below
        // and later code always find a User for it.
        if(g == null) {
            g = new User(username, Relationship.Stranger);
            // add the unknown user to the session
            SessionManager.getInstance().addUser(g);
        }
        gallery = (User) SessionManager.getInstance().getUsers().get(username);
        isOwner = gallery.username.equals(SessionManager.getInstance().getUsername());
        updateTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_gallery);
        loadUser();
        // resultCode is reset only after loadUser has run. An intent naming the session user, or
        // naming no one, makes isOwner true.
        resultCode = Activity.RESULT_CANCELED;

        inputText = findViewById(R.id.inputText);

        FlexboxLayoutManager gallerylayout = new FlexboxLayoutManager(this);
        gallerylayout.a3(0);
        gallerylayout.b3(1);
        gallerylayout.c3(2);

        galleryList = (RecyclerView)findViewById(R.id.galleryList);
        galleryList.setLayoutManager(gallerylayout);
        // Tile width is one third of the screen minus twice 2dp of margin, capped at 200dp. For
        // example, on a 1080-pixel screen where 2dp is 6 pixels, 360 - 12 = 348 pixels, which is
        // kept if 200dp comes to more than that.
        int displayMatrixWidth = (ToastHelper.getScreenWidth(this) / 3) - ImageUtils.dpToPx(getResources(), 2)*2;
        GalleryAdapter galleryAdapter = new GalleryAdapter(ProfileStore.getInstance().getGalleryPosts(gallery.username), isOwner, Math.min(displayMatrixWidth, ImageUtils.dpToPx(getResources(), 200)));
        galleryList.setAdapter(galleryAdapter);

        newGalleryButton = findViewById(R.id.newGallery);
        newGalleryButton.setOnClickListener(b -> showAddMenu(b));
        newGalleryButton.setVisibility(isOwner? View.VISIBLE : View.GONE);

        loadGallery();
        // Registering after loadGallery has started means sync updates can arrive while the first
        // load is still running. onDestroy clears this registration.
        SyncManager.setGalleryListener(this);
    }

    private void showAddMenu(View v) {
        PopupMenu popup = new PopupMenu(this, this.newGalleryButton, Gravity.TOP | Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        if (popup.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder)popup.getMenu()).a0(true);
        }
        inflater.inflate(R.menu.menu_profile_gallery_add, popup.getMenu());
        Drawable menuIcon = popup.getMenu().findItem(R.id.menu_text).getIcon();
        tintIcon(menuIcon);
        menuIcon = popup.getMenu().findItem(R.id.menu_camera).getIcon();
        tintIcon(menuIcon);
        menuIcon = popup.getMenu().findItem(R.id.menu_photos).getIcon();
        tintIcon(menuIcon);
        menuIcon = popup.getMenu().findItem(R.id.menu_audio).getIcon();
        tintIcon(menuIcon);
        // Popup clicks go through onOptionsItemSelected, so the text, camera, photos and audio
        // items are handled in that switch, next to the toolbar items.
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    private void resetAndRefresh() {
        resultCode = Activity.RESULT_OK;
        updateTitle();
    }

    /**
     * The adapter always receives the whole post list for this user from ProfileStore, so every
     * refresh replaces the list rather than patching it.
     */
    private void refreshAdapter() {
        ((GalleryAdapter)galleryList.getAdapter()).setPosts(ProfileStore.getInstance().getGalleryPosts(gallery.username));
    }

    private void refreshOnUiThread() {
        runOnUiThread(this::refreshAdapter);
    }

    private void likeGallery() {
        progressDialog.show(getSupportFragmentManager(), toString());
        LikeGalleryTask task = new LikeGalleryTask(gallery.username);
        task.setCallback(new LikeGalleryTask.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, "Liked \uD83D\uDC4D", Toast.LENGTH_SHORT);
                // Rebuilding the options menu makes onCreateOptionsMenu read the gallery's liked
                // flag again, which decides whether the like item stays visible.
                invalidateOptionsMenu();
                updateTitle();
            }

            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_gallery, menu);
        // Owners never see the like item, and visitors never see the privacy item. A visitor sees
        // like only while the stored "gallery_" + username subject is not marked as liked.
        if(isOwner) {
            menu.findItem(R.id.menu_like).setVisible(false);
        } else {
            menu.findItem(R.id.menu_privacy).setVisible(false);
            Subject subject = ProfileStore.getInstance().getSubject("gallery_" + gallery.username);
            menu.findItem(R.id.menu_like).setVisible(!subject.liked);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public static Intent createIntent(Context context, String gallery) {
        Intent intent = new Intent(context, ProfileGalleryActivity.class);
        intent.putExtra("username", gallery);
        return intent;
    }

    private void showTextDialog() {
        ConvoClipsNewTextDialog textMessgaeDlg = new ConvoClipsNewTextDialog();
        // The text dialog calls back onTextClipCreated through the listener set next.
        textMessgaeDlg.D2(false);
        textMessgaeDlg.setTextClipListener(this);
        textMessgaeDlg.show(this.getSupportFragmentManager(), "ConvoClipsTextDialog");
    }

    private void togglePin(final GalleryPost post) {
        progressDialog.show(getSupportFragmentManager(), toString());
        PinGalleryPostTask task = new PinGalleryPostTask(post.owner, post.id);
        task.setCallback(new PinGalleryPostTask.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.cancel();
                galleryList.h1(0);
                refreshOnUiThread();
            }

            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private void reportPost(final GalleryPost post) {
        progressDialog.show(getSupportFragmentManager(), toString());
        ReportContentTask task = new ReportContentTask(post.id, "Gallery");
        task.setCallback(new ReportContentTask.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, "Post Reported", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                progressDialog.cancel();
                ToastHelper.show(ProfileGalleryActivity.this, error, Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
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
                recordAudio("");
                return true;
            case R.id.menu_like:
                likeGallery();
                return true;
            case R.id.menu_privacy:
                startActivity(SettingAccountActivity.createIntent(this));
                return true;
            // This is the only place in the activity that hands resultCode to setResult before
            // finishing.
            case android.R.id.home:
                // app icon in action bar clicked; go to parent activity
                setResult(resultCode);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The adapter's context menu puts the post position in the item's group id. Positions at
        // or beyond the current item count fall through to the superclass.
        int position = item.getGroupId();
        if(position < galleryList.getAdapter().getItemCount()) {
            final GalleryPost post = ((GalleryAdapter)galleryList.getAdapter()).getPost(position);
            // Actions are chosen by the item's title text. Renaming a context menu title without
            // changing these cases makes that action do nothing, although true is still returned.
            switch (item.getTitle().toString()) {
                case "Pin":
                case "Unpin":
                    togglePin(post);
                    break;
                case "Report":
                    // Admins are not offered a report. They choose between "remove" and
                    // "doNothing", and both are sent as a caption update through updateCaption.
                    // Everyone else is asked to confirm and then files a report.
                    if(SessionManager.isAdmin()){
                        AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.setTitle("Admin Options");
                        dialog.setMessage("doNothing or remove?");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "remove", (d, w) -> onRemoveConfirmed(post, d, w));
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "doNothing", (d, w) -> onKeepConfirmed(post, d, w));
                        dialog.show();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.setTitle("Report Gallery");
                        dialog.setMessage("Report inappropriate content?");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (d, w) -> onReportConfirmed(post, d, w));
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", null);
                        dialog.show();
                    }

                    break;
                case "Delete":
                    deleteGallery(post);
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void onReportConfirmed(final GalleryPost post, final DialogInterface dialog, final int id) {
        reportPost(post);
    }

    private void onKeepConfirmed(final GalleryPost post, final DialogInterface dialog, final int id) {
        updateCaption(post, "doNothing");
    }

    private void onRemoveConfirmed(final GalleryPost post, final DialogInterface dialog, final int id) {
        updateCaption(post, "remove");
    }


    @Override
    protected void onDestroy() {
        // The listener is set through a static call, so clearing it keeps sync updates from
        // reaching this activity after it is destroyed.
        SyncManager.setGalleryListener(null);
        super.onDestroy();
    }
}
