/*
 * Composes a post made of a caption plus an optional image or voice clip. A gallery pick or camera
 * shot is decoded and sent to the inherited caption step with the current caption cut to
 * maxCaptionLength; the captioned result goes to the subclass's sendImagePost. uploadImage and
 * uploadAudio upload the media, cache it in a PostCache and pass "key@caption" to the subclass's
 * sendPost. A finished recording is read into bytes for sendAudioPost, and its file is then
 * discarded. Back and the toolbar home button both go through confirmDiscard.
 */
package app.posting;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ImageEditText;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.PostCache;
import app.cache.UiUtils;
import app.data.MediaMessage;
import app.data.Post;
import app.model.MessageKind;
import app.model.ScreenType;
import app.network.SendAudioOnly;
import app.network.SendImageTask;
import app.profile.PhotoCaptureActivity;
import app.settings.UserPrefs;
import app.voicerecord.AudioProcessor;

public abstract class ComposeBaseActivity extends PhotoCaptureActivity {

    protected ImageEditText captionInput;
    /**
     * Restored from the bundle and passed to startImageCaption; this class only ever sets it to
     * false.
     */
    protected boolean captionRequired;
    /**
     * Becomes true on the first showLinkReminderOnce call and is saved, so the reminder is not
     * repeated after recreation.
     */
    protected boolean linkPrompted;
    /**
     * Guards uploadImage against a second start; both callbacks of either upload reset it.
     */
    protected boolean uploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploading = false;

        if (savedInstanceState != null) {
            captionRequired = savedInstanceState.getBoolean("photoCaptionRequired", false);
            linkPrompted = savedInstanceState.getBoolean("hasLinkPrompted", false);
        } else {
            captionRequired = false;
            linkPrompted = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button asks before leaving, instead of the default up navigation.
            case android.R.id.home: {
                // show confirm discard
                confirmDiscard();
                return true;
            }

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("photoCaptionRequired", captionRequired);
        savedInstanceState.putBoolean("hasLinkPrompted", linkPrompted);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onImagePicked(Uri uri) {
        // image is from gallery/media
        Bitmap bitmap = MediaCache2.decodeBitmapFromUri(this.getContentResolver(), uri);
        String defaultCaption = captionInput.getText().toString();
        // If maxCaptionLength were 100 and the field held 130 characters, only the first 100 would
        // become the default caption.
        if(defaultCaption.length() > this.getResources().getInteger(R.integer.maxCaptionLength))
            defaultCaption = defaultCaption.substring(0, this.getResources().getInteger(R.integer.maxCaptionLength));

        this.startImageCaption(bitmap, captionRequired, defaultCaption);
    }


    @Override
    protected void onImageCaptioned(Bitmap bitmap, String caption) {
        //upload immediately if return from photo comment activity
        sendImagePost(bitmap, caption);
    }

    /**
     * Cropped results are not used by this screen.
     */
    @Override
    protected void onImageCropped(Uri uri) {
        // ignore here
    }

    @Override
    protected void onPhotoCaptured(Uri uri) {
        Bitmap bitmap;
        // Any exception while decoding, saving to the gallery or starting the caption step ends in
        // a toast, and nothing is sent.
        try {
            bitmap = MediaCache2.decodeBitmapFromUri(this.getContentResolver(), uri);

            // The photo is copied to the gallery only when the user's auto-save setting is on.
            if(UserPrefs.getInstance().cache.isAutoSavePhotoTaken())
                MediaCache2.getInstance().saveImageToGallery(bitmap, this);

            String defaultCaption = captionInput.getText().toString();
            if(defaultCaption.length() > this.getResources().getInteger(R.integer.maxCaptionLength))
                defaultCaption = defaultCaption.substring(0, this.getResources().getInteger(R.integer.maxCaptionLength));
            this.startImageCaption(bitmap, captionRequired, defaultCaption);

        } catch(Exception e) {
            UiUtils.showToast(this.getApplicationContext(), "Failed to take photo", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onMediaRecorded(String filename, int duration, String label) {
        // The bytes are read first, because discardRecording removes the file right after
        // sendAudioPost returns.
        byte[] rawBytes = MediaCache2.readAudioFile(filename);
        sendAudioPost(rawBytes, duration, label);

        AudioProcessor.discardRecording(filename, this);
    }

    /**
     * Subclass hooks: sendImagePost and sendAudioPost start the uploads. sendPost gets
     * "key@caption" with the matching bitmap or MediaMessage, and null for the one that does not
     * apply.
     */
    protected abstract void sendImagePost(Bitmap bitmap, String caption);
    protected abstract void sendAudioPost(byte[] rawBytes, int duration, String label);
    protected abstract void sendPost(String text, MessageKind kind, Bitmap bitmap, MediaMessage audioMessage);


    /**
     * The typed caption is capped at maxCaptionLength and handed to the inherited voice caption
     * step.
     */
    protected void submitCaption() {
        String caption = captionInput.getText().toString();
        // cut off at limit
        if (caption.length() > getResources().getInteger(R.integer.maxCaptionLength))
            caption = caption.substring(0, getResources().getInteger(R.integer.maxCaptionLength));
        startVoiceCaption(caption);
    }


    /**
     * This path neither checks nor sets uploading before it starts, but both callbacks reset it to
     * false.
     */
    protected void uploadAudio(MediaMessage message, String caption, ScreenType screen, PostCache postCache) {
        progressDialog.show(getSupportFragmentManager(), this.toString());

        SendAudioOnly send = new SendAudioOnly(message, screen);
        send.setListener(new SendAudioOnly.SendOnlyCallback() {

            @Override
            public void onSuccess() {
                uploading = false;
                progressDialog.finishProgress();
                // cache immediately, could be deleted
                postCache.storeFile(message.label, message);
                ComposeBaseActivity.this.sendPost(message.label + '@' + caption, MessageKind.Audio, null, message);
            }

            @Override
            public void onError(String msg) {
                uploading = false;
                progressDialog.finishProgress();
                if(msg.equals("Connection failure, please ensure internet connection is active.")) {
                    // ask to retry
                    showAudioUploadRetry(message, caption, screen, postCache);
                } else {
                    UiUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                }
            }
        });
        send.send();
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    protected void uploadImage(Bitmap bitmap, String caption, ScreenType screen, PostCache postCache) {
        // A second upload while one is running is ignored silently.
        if(uploading)
            return;
        uploading = true;

        String id = ContactCache.getInstance().getCurrentUserId();
        // The key joins the user id, the image type marker and the current time in milliseconds,
        // so it is unique per user per millisecond.
        String key = id + MediaCache2.getTypeMarker(MessageKind.Image) + ChatText.nowMillis();

        progressDialog.show(getSupportFragmentManager(), this.toString());

        // put in post cache and save to upstream after confirm server message
        SendImageTask send = new SendImageTask(bitmap, key, screen);
        send.setListener(new SendImageTask.SendImageListener() {
            @Override
            public void onSuccess() {
                uploading = false;
                progressDialog.finishProgress();

                // cache immediately, could be deleted
                postCache.saveBitmap(key, bitmap);
                ComposeBaseActivity.this.sendPost(key + '@' + caption, MessageKind.Image, bitmap, null);
            }

            @Override
            public void onError(String message) {
                uploading = false;
                progressDialog.finishProgress();
                // Only this exact text offers a retry dialog; any other error is shown as a toast.
                if(message.equals("Connection failure, please ensure internet connection is active.")) {
                    // ask to retry
                    showImageUploadRetry(bitmap, caption);
                } else {
                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
                }
            }
        });
        send.send();
    }

    /**
     * Returns true and shows the dialog only on the first call; later calls return false without
     * showing anything.
     */
    protected boolean showLinkReminderOnce() {
        if(linkPrompted)
            return false;
        linkPrompted = true;
        UiUtils.showInfoDialog(this, "Link Reminder", "Be sure to include as much detail about the link and where it takes users, otherwise your Post could mistakenly be marked as Spam.");
        return true;
    }

    protected void confirmDiscard() {
        // prompt only if long text and post button still enabled
        boolean original = false;
        // A caption of 31 characters with an enabled BtnPost asks first; 30 characters, a missing
        // button or a disabled button closes the screen at once.
        if(captionInput != null && captionInput.getText().toString().length() > 30
                && findViewById(R.id.BtnPost) != null && findViewById(R.id.BtnPost).isEnabled()) {
            original = true;
        }

        if(original) {
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Discard Message?");
            alert.setMessage("This message has not been sent. Discard this message?");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Discard", (dialog, which) -> onDiscardConfirmed(dialog, which));
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            alert.show();
        } else {
            finish();
        }
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    protected void showImageUploadRetry(final Bitmap bitmap, final String caption) {
        // No dialog is attached once the activity is finishing, because its window is going away.
        if(isFinishing())
            return;

        // ask to retry
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Upload Failed");
        alert.setMessage("Failed to reach server, try again?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onRetryImageUpload(bitmap, caption, dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    private void onRetryImageUpload(Bitmap bitmap, String caption, DialogInterface dialog, int which) {
        // The retry restarts from the subclass's sendImagePost, not from uploadImage.
        sendImagePost(bitmap, caption);
    }

    protected void showAudioUploadRetry(MediaMessage message, String caption, ScreenType screen, PostCache postCache) {
        if(isFinishing())
            return;

        // ask to retry
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Upload Failed");
        alert.setMessage("Failed to reach server, try again?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onRetryAudioUpload(message, caption, screen, postCache, dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    private void onRetryAudioUpload(MediaMessage message, String caption, ScreenType screen, PostCache postCache, DialogInterface dialog, int which) {
        // The retry runs a new SendAudioOnly with the same arguments.
        uploadAudio(message, caption, screen, postCache);
    }

    /**
     * captionInput must be set before this is called, and each call adds another watcher and
     * replaces the scroll listener.
     */
    protected void addCaptionWatcher() {
        captionInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // A throwaway Post is built only to reuse its body-length check and truncation.
                Post post = new Post();
                post.body = editable.toString();
                if(post.exceedsBodyLimit()) {
                    // emphasize the non-trimmed portion
                    String trunc = post.truncatedBody();
                    // The last 3 characters of the truncated body are dropped. If truncatedBody
                    // returned 50 characters, the first 47 would get midTextColor and everything
                    // after them lightTextColor.
                    int ChopLength = 3;

                    if(trunc.length() > ChopLength)
                        trunc = trunc.substring(0, trunc.length() - ChopLength);
                    else
                        trunc = "";

                    int end = trunc.length();
                    // end is clamped so the span never runs past the current text.
                    if(end > editable.length())
                        end = editable.length();
                    editable.setSpan(new ForegroundColorSpan(getColor(R.color.midTextColor)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The rest beyond end is drawn light, marking the part past the limit.
                    if(end < editable.length())
                        editable.setSpan(new ForegroundColorSpan(getColor(R.color.lightTextColor)), end, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if(editable.length() > 0) {
                    // set multi highlight to normal if previously was over limit
                    editable.setSpan(new ForegroundColorSpan(getColor(R.color.midTextColor)), 0, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        });

        // i1 is the new scrollY and i3 the old one, so their difference is the vertical distance
        // of one scroll event.
        captionInput.setOnScrollChangeListener((View.OnScrollChangeListener) (view, i, i1, i2, i3) -> {
            // hide keyboard once scrolled past threshold
            int threshold = MediaCache2.dpToPx(getResources(), 24);
            // One event that moves more than 24dp hides the keyboard and drops focus; smaller
            // moves keep typing going.
            if(java.lang.Math.abs(i3 - i1) > threshold) {
                UiUtils.hideKeyboard(this);
                view.clearFocus();
            }
        });
    }
}
