/*
 * Base activity that runs the photo, video, gallery, crop, image-caption and voice-caption flows
 * for subclasses and hands results back through the abstract callbacks. Each launcher first
 * records which action it is in pendingAction; if permissions must still be requested,
 * onRequestPermissionsResult replays that action once every permission is granted. Results arrive
 * in onActivityResult by request code: 12 camera photo, 11 gallery pick, 203 crop, 7 caption, 13
 * video. The camera's output URI is kept in capturedPhotoPath and saved with the instance state,
 * since it is known only when the capture starts.
 */
package app.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.voicerecord.AudioRecordSheet;
import app.voicerecord.ErrorListener;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.ui.caption.ImageCaptionActivity;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public abstract class PhotoCaptureActivity extends RalvoVelBaseActivity implements ErrorListener {
    /**
     * 0 takePhoto, 1 pickPhoto, 2 startVoiceCaption, 3 recordVideo; read by
     * onRequestPermissionsResult to resume the right flow.
     */
    protected int pendingAction;
    /**
     * Holds the FileProvider content URI as a string, not a file path; onActivityResult parses it
     * back for request 12.
     */
    private String capturedPhotoPath;

    protected abstract void onPhotoCaptured(Uri uri);
    protected abstract void onImagePicked(Uri uri); // can't be null
    protected abstract void onImageCropped(Uri uri);
    protected abstract void onImageCaptioned(Bitmap resultBitmap, String caption);
    /**
     * Remembered so a voice caption started before permission was granted can be resumed with the
     * same value.
     */
    private String voiceCaption;

    protected void pickPhoto() {
        pendingAction = 1;
        // The intent is sent only when this returns true; otherwise request 22 goes out and the
        // grant callback calls pickPhoto again.
        if (UiUtils.requestPermissionsIfNeeded(this, null, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                22)) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            pickPhoto.putExtra("return-data", true);
            pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapping in a chooser lets the user pick which gallery app answers request 11.
            startActivityForResult(Intent.createChooser(pickPhoto, "Select photo"), 11);
        }
    }

    protected void startImageCaption(Bitmap imgBitmap, boolean showBgColorSelector, String aTitle)
    {
        Intent captionIntent = ImageCaptionActivity.createIntent(this, showBgColorSelector, aTitle);
        // The bitmap is passed through a static field rather than the intent; it is read back and
        // cleared when request 7 returns OK.
        ImageCaptionActivity.sharedBitmap = imgBitmap;
        startActivityForResult(captionIntent, 7);
    }

    protected void startImageCaptionWithFlag(Bitmap imgBitmap, boolean showBgColorSelector, String aTitle, boolean sensitiveContentCaption)
    {
        Intent captionIntent = ImageCaptionActivity.createIntentWithKeyboard(this, showBgColorSelector, aTitle, sensitiveContentCaption);
        ImageCaptionActivity.sharedBitmap = imgBitmap;
        startActivityForResult(captionIntent, 7);
    }

    protected void startCrop(Uri photoUri, int rectDimension)
    {
        // A square crop: the 1:1 ratio is fixed, and RESIZE_FIT scales the result to fit
        // rectDimension on both sides, so 512 gives at most 512x512. The result comes back as
        // request 203.
        CropImage
                .activity(photoUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setRequestedSize(rectDimension, rectDimension, CropImageView.RequestSizeOptions.RESIZE_FIT)
                .start(this);
    }

    @Override
    public void onError(String code) {
        UiUtils.showToast(this, "Failed: " + code, Toast.LENGTH_SHORT);
    }

    protected void startVoiceCaption(String profilePath)
    {
        pendingAction = 2;
        // Stored before the permission check so onRequestPermissionsResult can call this again
        // with the same value.
        voiceCaption = profilePath;
        // Request 24 covers audio as well as storage; on a later grant, pendingAction 2 brings
        // control back here.
        if (!UiUtils.requestPermissionsIfNeeded(this, null, new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24))
            return;

        AudioRecordSheet callback = new AudioRecordSheet(this);

        Bundle bundle = new Bundle();
        bundle.putString("caption", profilePath);
        bundle.putBoolean("beepEnabled", true);
        bundle.putBoolean("captionRequired", false);
        callback.setArguments(bundle);

        callback.show(getSupportFragmentManager(), "VoiceSenderDialog");
    }

    protected void takePhoto() {
        pendingAction = 0;
        if (UiUtils.requestPermissionsIfNeeded(this, null, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                22)) {
            try {
                Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority string must match the FileProvider declared for the app or this
                // throws, which the catch below turns into a toast. The temp jpg path becomes the
                // camera's output target.
                Uri savedUri = FileProvider.getUriForFile(PhotoCaptureActivity.this,
                        "co.ralvovel.ralvovel.fileprovider",
                        new File(MediaCache2.getTempPath("jpg"), ""));
                // Saved before launching, since a successful capture returns no URI in the result
                // and onActivityResult relies on this value.
                capturedPhotoPath = savedUri.toString();
                intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, savedUri);
                // The camera app needs write access to fill the file behind the content URI.
                intentTakePhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intentTakePhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intentTakePhoto, 12);
            } catch (Exception e) {
                UiUtils.showToast(this, "Failed to take photo", Toast.LENGTH_SHORT);
            }
        }
    }

    protected void recordVideo()
    {
        pendingAction = 3;
        if (UiUtils.requestPermissionsIfNeeded(this, null, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                22)) {
            try {
                Uri savedUri = FileProvider.getUriForFile(PhotoCaptureActivity.this,
                        "co.ralvovel.ralvovel.fileprovider",
                        new File(MediaCache2.getTempPath("mp4"), ""));
                // Reuses the same field as photos, so a recording overwrites any pending photo
                // URI.
                capturedPhotoPath = savedUri.toString();

                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);  // Limit to 5 secs

                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, savedUri);
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app handles video capture, nothing is launched and no message is shown.
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takeVideoIntent, 13);
                }
            } catch (Exception e) {
                UiUtils.showToast(this, "Failed to take photo", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch treats RESULT_CANCELED as a silent back-out and any other non-OK code as a
        // failure with a toast.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                onPhotoCaptured(Uri.parse(capturedPhotoPath));
            }
            else if (resultCode != Activity.RESULT_CANCELED) {
                UiUtils.showToast(getApplicationContext(), "Image failed to be fetched from Camera. Try selecting an existing one.", Toast.LENGTH_SHORT);
            }
        }
        else if (requestCode == 11) {
            // A pick counts only with a non-null data URI, which keeps onImagePicked's non-null
            // promise.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                onImagePicked(data.getData());
            else if (resultCode != Activity.RESULT_CANCELED)
                UiUtils.showToast(getApplicationContext(), "Failed to read photo, please choose another.", Toast.LENGTH_SHORT);
        }
        else if (requestCode == 203) {
            // 203 is the cropper library's request code for start(this); the result is read before
            // checking resultCode.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                onImageCropped(result.getUri());
            }
            else if (resultCode != Activity.RESULT_CANCELED)
                UiUtils.showToast(getApplicationContext(), "Image failed to process", Toast.LENGTH_SHORT);
        }
        else if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                // The caption text comes back in the result intent's action, and the bitmap from
                // the shared static field.
                onImageCaptioned(ImageCaptionActivity.sharedBitmap, data.getAction());
                ImageCaptionActivity.sharedBitmap = null;
            }
            else if (resultCode != Activity.RESULT_CANCELED)
                UiUtils.showToast(getApplicationContext(), "Failed to add caption", Toast.LENGTH_SHORT);
        }
        else if (requestCode == 13){
            if (resultCode == Activity.RESULT_OK) {
                // No callback takes a video; the recording stays at capturedPhotoPath.
            }
            else if (resultCode != Activity.RESULT_CANCELED) {
                UiUtils.showToast(getApplicationContext(), "Failed to video capture", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pendingAction and voiceCaption are not restored from saved state, so after recreation
        // they start at 0 and empty.
        pendingAction = 0;
        voiceCaption = "";
        if (savedInstanceState != null) {
            // Restoring the URI lets a camera result delivered after the activity was recreated
            // still find its file.
            capturedPhotoPath = savedInstanceState.getString("capturedPhotoPath", "");
        }
        else
            capturedPhotoPath = "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 22 || requestCode == 24) {
            // All results must be granted: for grantResults {GRANTED, DENIED}, gotPermission ends
            // false. An empty array leaves it true and replays the action.
            boolean gotPermission = true;
            for (int permission : grantResults)
                gotPermission &= (permission == PackageManager.PERMISSION_GRANTED);
            if (gotPermission) {
                // Resumes the flow recorded before the permission request; each call rechecks
                // permissions itself.
                if (pendingAction == 0)
                    takePhoto();
                else if (pendingAction == 1)
                    pickPhoto();
                else if (pendingAction == 2)
                    startVoiceCaption(voiceCaption);
                else if (pendingAction == 3)
                    recordVideo();
            }
            else
                UiUtils.showToast(getApplicationContext(), "Brightchat did not obtain permissions to continue", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Put before super so the value is in the bundle the framework keeps.
        outState.putString("capturedPhotoPath", capturedPhotoPath);
        super.onSaveInstanceState(outState);
    }
}
