/*
 * Builds the screen for composing a new Ponder post with a topic category, a caption, a photo or
 * audio, and sends it through AddPonderPost. onCreate restores or defaults the category, wires the
 * spinner and buttons to compose actions from ComposeBaseActivity, and then may lock the form when
 * the last Ponder was posted too recently. The inherited uploading flag guards the audio and text
 * send paths: it is set when a send starts and cleared by a callback, so repeated taps are ignored
 * while a request is in flight. On success the new post id goes back to the caller as the result
 * data, and the screen finishes.
 */
package co.ralvovel.ralvovel.ui.paradise.ponders.newpost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ImageEditText;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.MessageCache;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.data.MediaMessage;

import app.model.FeedFilter;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.TopicCategory;

import app.network.AddPonderPost;

import app.posting.ComposeBaseActivity;

import app.settings.UserPrefs;

public class PonderNewPostActivity extends ComposeBaseActivity {

    /**
     * Index into TopicCategory.values(). It is saved across recreation under the "category" key
     * and used both to pick the icon and to choose the category sent with the post.
     */
    private int category;

    @Override
    protected void sendAudioPost(byte[] data, int recordDuration, String caption) {
        // An empty recording, or a second send while an upload is still running, is dropped
        // without any request.
        if (data == null || data.length == 0 || uploading)
            return;

        uploading = true;
        long time = ChatText.nowMillis();
        String contactId = ContactCache.getInstance().getCurrentUserId();
        // The file name joins the user id, the audio type marker and the send time in
        // milliseconds, so two recordings by the same user differ by their timestamp.
        String fileName = contactId + MediaCache2.getTypeMarker(MessageKind.Audio) + time;
        MediaMessage message = new MediaMessage(fileName, data, ContactCache.getInstance().getCurrentUserId(), time, recordDuration);

        // The inherited upload helper takes over from here, and uploading stays true until a
        // callback clears it.
        uploadAudio(message, caption, ScreenType.Ponder, PonderCache.getInstance());
    }

    @Override
    protected void sendImagePost(Bitmap bitmap, String caption) {
        uploadImage(bitmap, caption, ScreenType.Ponder, PonderCache.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paradise_ponders_new);
        // A restored state keeps the earlier pick, while a fresh screen starts on General.
        if (savedInstanceState != null) {
            category = savedInstanceState.getInt("category", TopicCategory.General.ordinal());
        } else {
            category = TopicCategory.General.ordinal();
        }

        // Category spinner
        Spinner categorySpinner = findViewById(R.id.categoriesSpinner);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, R.layout.item_support_spinner_dropdown, new String[]{
                TopicCategory.General.toString(),
                 TopicCategory.Food.toString(),
                TopicCategory.MovieTV.toString(),
                TopicCategory.Romance.toString(),
                 TopicCategory.Games.toString(),
                 TopicCategory.Lifestyle.toString()
        });
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored index is the spinner position plus one, so picking the first entry
                // stores 1; the icon is then refreshed to match.
                category = position + 1;
                showCategoryImage(category);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Shows the icon for the restored or default category before the user makes any spinner
        // pick.
        showCategoryImage(category);
        // Tapping the icon opens the spinner dropdown, so the icon works as the category picker.
        findViewById(R.id.categoryImage).setOnClickListener(v-> openCategorySpinner(categorySpinner, v));

        PonderNewPostActivity activity = this;
        captionInput = (ImageEditText) findViewById(R.id.inputText);
        // The 100 ms delay lets the layout attach before the synthetic tap is sent.
        captionInput.postDelayed(()->activity.focusAndTapInput(), 100);

        addCaptionWatcher();
        findViewById(R.id.photoCamera).setOnClickListener(v -> activity.onCameraClicked(v));
        findViewById(R.id.photoStorage).setOnClickListener(v -> activity.onStorageClicked(v));
        findViewById(R.id.audioBtn).setOnClickListener(v -> activity.onAudioClicked(v));
        findViewById(R.id.BtnPost).setOnClickListener(v -> activity.onPostClicked(v));
        captionRequired = true;

        // This runs last because it writes into captionInput and disables buttons, which must
        // already have been found and wired above.
        disablePostingIfLimited();
    }

    private static void openCategorySpinner(Spinner categorySpinner, View v) {
        categorySpinner.performClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.menu_info)
            return super.onOptionsItemSelected(item);

        UiUtils.showInfoDialog(this, "About Ponders", "Noteworthy and thought-provoking questions that benefit the community. Use hashtags # to tag your Ponder so it can be searched by others.");
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written here so that onCreate can read the pick back after the activity is recreated.
        outState.putInt("category", category);
        super.onSaveInstanceState(outState);
    }

    private void focusAndTapInput() {
        if (captionInput == null)
            return;

        captionInput.requestFocus();
        // After focusing, a down event and then an up event at (0,0) are sent with the current
        // uptime, so the field handles them as if the user had tapped it.
        MotionEvent fakeTapDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0,0,0);
        captionInput.dispatchTouchEvent(fakeTapDown);
        MotionEvent fakeTapUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,0,0);
        captionInput.dispatchTouchEvent(fakeTapUp);
    }

    private void onCameraClicked(View v) {
        takePhoto();
    }

    private void onStorageClicked(View v) {
        pickPhoto();
    }

    private void onAudioClicked(View v) {
        // The audio button hands off to submitCaption from the base class and does not record
        // anything in this class.
        submitCaption();
    }

    private void onPostClicked(View v) {
        // A text post sends the trimmed caption with no image and no audio attached.
        sendPost(captionInput.getText().toString().trim(), MessageKind.Text, null, null);
    }

    private void disablePostingIfLimited() {
        UserPrefs prefs = UserPrefs.getInstance();
        long posted = prefs.getSocialPostedTime(FeedFilter.Ponder);
        // last Ponder was posted within the past 16 hours
        if (posted > 0 && posted > ChatText.nowMillis() - 57600000L) {
            // The lock replaces the caption with a notice in the unread colour and disables the
            // input and all four action buttons; nothing in this class turns them back on.
            captionInput.setText("Ponder is currently in experimental phase. Everyone can post at most 2 Ponders in one day.");
            captionInput.setTextColor(ContextCompat.getColor(this, R.color.threadUnread));
            captionInput.setEnabled(false);
            findViewById(R.id.photoCamera).setEnabled(false);
            findViewById(R.id.photoStorage).setEnabled(false);
            findViewById(R.id.audioBtn).setEnabled(false);
            findViewById(R.id.BtnPost).setEnabled(false);
        }
    }

    @Override
    protected void sendPost(String text, MessageKind kind, Bitmap image, MediaMessage audio) {
        // Blank text, or an upload that is already in flight, ends the call before any request is
        // made.
        if (text.length() == 0 || uploading)
            return;

        // Text made up only of a link may stop here: when showLinkReminderOnce returns true, the
        // post is not sent.
        if (kind == MessageKind.Text && (MessageCache.getInstance().isLinkOnly(text)))
            if (showLinkReminderOnce())
                return;

        uploading = true;
        // The progress dialog stays on screen until one of the two callbacks dismisses it.
        progressDialog.show(getSupportFragmentManager(), toString());
        // category must be a valid ordinal of TopicCategory, or this lookup throws.
        AddPonderPost addPost = new AddPonderPost(text, kind, TopicCategory.values()[category]);

        addPost.setListener(new AddPonderPost.AddPostCallback() {

            @Override
            public void onError(String error) {
                // Clearing uploading first lets the user send again after any error.
                uploading = false;
                progressDialog.dismiss();
                // Only this exact connection-failure message on an image or audio post offers a
                // retry, using the second part of the text split at the at sign as the file name.
                // Every other error is shown as a toast.
                if (kind == MessageKind.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String fileName = ChatText.splitAtSign(text)[1];
                    showImageUploadRetry(image, fileName);
                } else if (kind == MessageKind.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String fileName = ChatText.splitAtSign(text)[1];
                    showAudioUploadRetry(audio, fileName, ScreenType.Ponder, PonderCache.getInstance());
                } else {
                    UiUtils.showToast(getApplicationContext(), error, 0);
                }
            }

            @Override
            public void onPosted(String postId) {
                progressDialog.dismiss();
                uploading = false;
                Intent data = new Intent();
                // The post id travels back to the caller as the data URI of the result Intent.
                data.setData(Uri.parse(postId));
                setResult(RESULT_OK, data);

                finish();
            }
        });

        addPost.send();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PonderNewPostActivity.class);
    }

    private void showCategoryImage(int category) {
        // This uses the same ordinal index as sendPost, so an out-of-range category throws here as
        // well.
        TopicCategory t = TopicCategory.values()[category];
        int categoryIcon = ChatText.categoryIcon(t);
        ((ImageView)findViewById(R.id.categoryImage)).setImageResource(categoryIcon);
    }
}
