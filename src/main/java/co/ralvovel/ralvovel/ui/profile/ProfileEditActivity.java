/*
 * Edits the signed-in user's profile: display name, about text, region, gender, age group and
 * profile photo. The widgets are filled from ContactCache's current contact. saveChanges compares
 * the widgets with that contact to decide whether to send UpdateBio, upload a pending generated
 * avatar, or simply close. Photos taken, picked and cropped through the PhotoCaptureActivity
 * callbacks are uploaded at once, while a generated avatar is only stored on the contact and
 * uploaded at save time. The saveStep counter lets the bio request and the avatar upload run side
 * by side; whichever finishes last sets the result and closes the screen.
 */
package co.ralvovel.ralvovel.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.data.UserProfile;

import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.ScreenType;

import app.network.DeleteImageRequest;
import app.network.SendImageTask;
import app.network.UpdateBio;

import app.profile.AvatarOptionsAdapter;
import app.profile.PhotoCaptureActivity;

import app.settings.UserPrefs;

import java.util.Random;

public class ProfileEditActivity extends PhotoCaptureActivity {

    /**
     * Spinner position of the region, where position 0 is the blank entry. The value is used
     * directly as a Region2 ordinal in saveProfile and is compared with the contact's friendFilter
     * ordinal in saveChanges.
     */
    private int locationIndex = -1;
    /**
     * Stored as the segmented button position plus one, so it can serve as a GenderFilter ordinal.
     * setupSpinners subtracts the one again.
     */
    private int genderIndex = -1;
    /**
     * Uses the same plus-one offset as genderIndex. saveWithAgeGroup maps 1, 2 and 3 to Below20s,
     * In20s and Above20s; any other value gives All.
     */
    private int ageGroupIndex = -1;
    /**
     * Set after an immediate upload or a removal, so that closing with no other change still
     * reports RESULT_OK.
     */
    private boolean photoChanged;
    /**
     * Counts the save requests still outstanding. Each success callback closes the screen when the
     * count is 1 and otherwise decrements it. Example: a bio change plus a generated avatar sets
     * it to 2; the first success drops it to 1 and the second closes the screen.
     */
    private int saveStep;
    /**
     * True while a generated avatar sits on the current contact without having been uploaded. The
     * flag is kept across recreation through the saved state.
     */
    private boolean needToUploadRandomPhoto;

    //region UI

    private void loadAboutMe() {
        UserProfile contact = ContactCache.getInstance().getCurrentContact();
        TextView aboutMe = (TextView) this.findViewById(R.id.aboutmeInput);
        aboutMe.setText(contact.aboutMe != null && !contact.aboutMe.isEmpty() ? contact.aboutMe : "");
    }

    private void setupSpinners() {
        Spinner locationSpinner = (Spinner) this.findViewById(R.id.spinnerLocation);
        // The blank first entry shifts each region by one, so spinner position n is sent as
        // Region2 ordinal n.
        String[] locations = new String[]{"", Region2.NorthAmerica.toString(), Region2.SouthAmerica.toString(),
                Region2.Europe.toString(), Region2.Australia.toString(), Region2.Asia.toString(), Region2.Africa.toString()};
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this, R.layout.item_support_spinner_dropdown, locations);
        locationSpinner.setAdapter(arrayAdapter1);
        locationSpinner.setSelection(locationIndex);

        SegmentedButtonGroup gender = ((SegmentedButtonGroup) findViewById(R.id.genderGroup));
        // Indices are stored one above the button position, so an index of 0 passes -1 here.
        gender.setPosition(genderIndex - 1,false);
        SegmentedButtonGroup ageGroup = ((SegmentedButtonGroup) findViewById(R.id.ageGroup));
        ageGroup.setPosition(ageGroupIndex - 1, false);
    }

    private void loadProfileImage() {
        UserProfile contact = ContactCache.getInstance().getCurrentContact();
        ImageView profileImage = (ImageView) findViewById(R.id.imageViewProfile);

        // The order of preference is the contact's own bitmap, which may be a generated avatar not
        // yet uploaded, then the cached bitmap for the username, then the default drawable.
        if (contact.image != null) {
            profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(getResources(), contact.image, 2.0f));
        } else if (ContactCache.getInstance().getBitmap(contact.username, false) != null) {
            profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(getResources(), ContactCache.getInstance().getBitmap(contact.username, false), 2.0f));
        } else {
            profileImage.setImageResource(R.drawable.ic_default_profile_large);
            // With neither bitmap present the contact's image is cleared, so the remove option in
            // onPhotoOptionSelected does nothing.
            contact.image = null;
        }

        profileImage.setClickable(true);
        // The listeners are set again on each call, since this method runs from onCreate and again
        // after photo changes.
        profileImage.setOnClickListener(view -> onProfileImageClick(view));
        findViewById(R.id.changePhoto).setOnClickListener(view -> onChangePhotoClick(view));
    }

    private void loadDisplayName() {
        UserProfile contact = ContactCache.getInstance().getCurrentContact();
        TextView displayNameInput = (TextView) this.findViewById(R.id.displaynameInput);
        displayNameInput.setText(contact.displayName);
    }

    //endregion

    //region Image Upload

    private void uploadProfileImage() {
        progressDialog.show(this.getSupportFragmentManager(),this.toString());

        // Sends whatever bitmap is on the current contact under the user id. When
        // needToUploadRandomPhoto is set, that bitmap is the generated avatar.
        SendImageTask task = new SendImageTask(ContactCache.getInstance().getCurrentContact().image, ContactCache.getInstance().getCurrentUserId(), ScreenType.Profile);
        task.setListener(new SendImageTask.SendImageListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // Whichever of this upload and the bio request finishes last closes the screen;
                // see saveStep.
                if (saveStep == 1) {
                    needToUploadRandomPhoto = false;
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    saveStep--;
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();
                // On failure saveStep is left as it is and the screen stays open. saveChanges
                // resets the counter to 1 on the next attempt.
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    //endregion

    //region Image Removal

    private DialogInterface.OnClickListener createPhotoOptionsListener() {
        return (di, i) -> onPhotoOptionSelected(di, i);
    }

    private void removeProfileImage() {
        progressDialog.show(this.getSupportFragmentManager(), this.toString());

        // Deletes the server image for the current user id. On success only the ImageView is reset
        // and photoChanged is set, so a later close with no other change returns RESULT_OK.
        DeleteImageRequest request = new DeleteImageRequest(ContactCache.getInstance().getCurrentUserId(), ScreenType.Profile);
        request.setListener(new DeleteImageRequest.DeleteImageListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                ImageView profileImage = (ImageView) findViewById(R.id.imageViewProfile);
                profileImage.setImageResource(R.drawable.ic_default_profile_large);
                photoChanged = true;
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }

    //endregion

    public static Intent createIntent(Context context) {
        return new Intent(context, ProfileEditActivity.class);
    }

    @Override
    protected void onImageCaptioned(Bitmap bitmap, String caption) {

    }

    @Override
    protected void onImageCropped(Uri croppedUri) {
        // The image is decoded down to the small size in both dimensions, the same size passed to
        // the crop.
        Bitmap bitmap = MediaCache2.decodeSampledBitmapFromUri2(this.getContentResolver(), croppedUri,
                MediaCache2.getSmallSize(), MediaCache2.getSmallSize());
        if (UserPrefs.getInstance().cache.isAutoSavePhotoTaken()) {
            MediaCache2.getInstance().saveImageToGallery(bitmap, this);
        }

        progressDialog.show(this.getSupportFragmentManager(),this.toString());

        SendImageTask task = new SendImageTask(bitmap, ContactCache.getInstance().getCurrentUserId(), ScreenType.Profile);
        task.setListener(new SendImageTask.SendImageListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // photoChanged makes a later close report RESULT_OK even when no text field
                // changed.
                loadProfileImage();
                photoChanged = true;
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    @Override
    protected void onImagePicked(Uri uri) {
        // Picked images go straight to cropping; the upload happens in onImageCropped.
        startCrop(uri, MediaCache2.getSmallSize());
    }

    @Override
    protected void onPhotoCaptured(Uri path) {
        // For a captured photo the full image is saved to the gallery before cropping. Picked
        // images go to the gallery only after cropping, in onImageCropped.
        if (UserPrefs.getInstance().cache.isAutoSavePhotoTaken()) {
            Bitmap selectedImage = MediaCache2.decodeBitmapFromUri(this.getContentResolver(), path);
            MediaCache2.getInstance().saveImageToGallery(selectedImage, this);
        }

        startCrop(path, MediaCache2.getSmallSize());
    }

    @Override
    public void onMediaRecorded(String audioPath, int duration, String tempId) {

    }

    //region Save Profile

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; saveChanges decides whether and how to finish.
        saveChanges();
    }

    private void onConfirmSave(String displayName, String aboutMe, DialogInterface dialogInterface, int y) {
        saveWithAgeGroup(displayName, aboutMe);
    }

    public void saveProfile(String displayName, String aboutMe, AgeRange ageRange) {
        progressDialog.show(this.getSupportFragmentManager(), this.toString());

        // The index fields are used as enum ordinals, so saveChanges must set genderIndex and
        // locationIndex before this runs. Visibility and status text are sent back unchanged from
        // the cached contact.
        UpdateBio request = new UpdateBio(displayName, aboutMe, ageRange, GenderFilter.values()[genderIndex], Region2.values()[locationIndex], ContactCache.getInstance().getCurrentContact().visibility, ContactCache.getInstance().getCurrentContact().statusText);
        request.setListener(new UpdateBio.BioListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // Only the last outstanding save request closes the screen.
                if (saveStep == 1) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    saveStep--;
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }

    public void saveWithAgeGroup(String displayName, String aboutMe) {
        AgeRange ageRange = AgeRange.All;

        // Example: button position 1 becomes index 2 in saveChanges and maps to In20s here.
        switch (ageGroupIndex) {
            case 1: ageRange = AgeRange.Below20s; break;
            case 2: ageRange = AgeRange.In20s; break;
            case 3: ageRange = AgeRange.Above20s; break;
        }

        this.saveProfile(displayName, aboutMe, ageRange);
    }

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            ageGroupIndex = savedInstanceState.getInt("ageGroup", -1);
            genderIndex = savedInstanceState.getInt("gender", -1);
            locationIndex = savedInstanceState.getInt("location", -1);
            needToUploadRandomPhoto = savedInstanceState.getBoolean("needToUploadRandomPhoto", false);
        } else {
            locationIndex = ContactCache.getInstance().getCurrentContact().friendFilter.ordinal();
            genderIndex = ContactCache.getInstance().getCurrentContact().genderFilter.ordinal();
            // The age filter ordinal is mapped to an index by log base 2 plus one: ordinal 0 gives
            // 0, 1 gives 1, 2 gives 2, and 4 gives 3. saveChanges uses the same formula, so the
            // two results stay comparable.
            ageGroupIndex = ContactCache.getInstance().getCurrentContact().ageFilter.ordinal() == 0 ? 0 : ((int) (Math.log(ContactCache.getInstance().getCurrentContact().ageFilter.ordinal()) / Math.log(2.0) + 1));
            needToUploadRandomPhoto = false;
        }

        setContentView(R.layout.activity_profile_edit);

        loadProfileImage();
        loadDisplayName();
        setupSpinners();
        loadAboutMe();

        findViewById(R.id.mainLayout).requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The widgets are read back into the fields first, so a recreated screen restores the
        // user's current picks rather than the values loaded at start.
        genderIndex = ((SegmentedButtonGroup) findViewById(R.id.genderGroup)).getPosition() + 1;
        ageGroupIndex = ((SegmentedButtonGroup) findViewById(R.id.ageGroup)).getPosition() + 1;
        locationIndex = ((Spinner) findViewById(R.id.spinnerLocation)).getSelectedItemPosition();

        savedInstanceState.putInt("gender", genderIndex);
        savedInstanceState.putInt("ageGroup", ageGroupIndex);
        savedInstanceState.putInt("location", locationIndex);
        savedInstanceState.putBoolean("needToUploadRandomPhoto", needToUploadRandomPhoto);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveChanges();
                return true;
            case R.id.menu_profile_save:
                saveChanges();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void saveChanges() {
        // Starts at 1 for the bio request or a lone avatar upload, and is raised to 2 below when
        // both run.
        saveStep = 1;
        String aboutMe = ((EditText) findViewById(R.id.aboutmeInput)).getText().toString().trim();
        String displayName = ((EditText) findViewById(R.id.displaynameInput)).getText().toString().trim();
        genderIndex = ((SegmentedButtonGroup) findViewById(R.id.genderGroup)).getPosition() + 1;
        ageGroupIndex = ((SegmentedButtonGroup) findViewById(R.id.ageGroup)).getPosition() + 1;
        locationIndex = ((Spinner) findViewById(R.id.spinnerLocation)).getSelectedItemPosition();

        int genderIndexExisting = ContactCache.getInstance().getCurrentContact().genderFilter.ordinal();
        // Uses the same log-base-2 mapping as onCreate, so ordinal 2 gives 2, which matches a
        // button position of 1.
        int ageGroupIndexExisting = ContactCache.getInstance().getCurrentContact().ageFilter.ordinal() == 0 ? 0 : ((int) (Math.log(ContactCache.getInstance().getCurrentContact().ageFilter.ordinal()) / Math.log(2.0) + 1));

        // A null about text counts as empty, so an empty field is not seen as a change.
        if (!aboutMe.equals(ContactCache.getInstance().getCurrentContact().aboutMe != null ? ContactCache.getInstance().getCurrentContact().aboutMe : "")
                || !displayName.equals(ContactCache.getInstance().getCurrentContact().displayName)
                || (ContactCache.getInstance().getCurrentContact().friendFilter.ordinal() != locationIndex)
                || (genderIndexExisting != genderIndex)
                || (ageGroupIndexExisting != ageGroupIndex)) {

            // An empty display name blocks every save, including a pending avatar upload, and the
            // screen stays open.
            if (!ContactCache.isNonEmpty(displayName)) {
                UiUtils.showToast(getApplicationContext(), getString(R.string.errordisplayname), Toast.LENGTH_SHORT);
            } else if (((genderIndexExisting != genderIndex) || (ageGroupIndexExisting != ageGroupIndex)) && (UserPrefs.getInstance().getProfileChangedTime() > (ChatText.nowMillis() - (1000 * 60 * 60 * 24 * 2)))) {
                // Changed in last 2 days
                ageGroupIndex = ageGroupIndexExisting;
                // The window is 1000*60*60*24*2 = 172,800,000 ms before now. Inside it, the gender
                // and age picks are reset to the saved ones and redrawn, and nothing is saved.
                genderIndex = genderIndexExisting;
                setupSpinners();
                UiUtils.showToast(getApplicationContext(), getString(R.string.genderagetoomuch),Toast.LENGTH_LONG);
            } else {
                if (needToUploadRandomPhoto) {
                    // With both an avatar and a bio change pending, saveStep becomes 2, so the
                    // first success does not close the screen.
                    saveStep++;
                    uploadProfileImage();
                }
                // Changes to gender or age need confirmation. Cancel (button -2, the negative
                // button) sends no bio request, but an avatar upload started above still runs.
                if ((genderIndexExisting != genderIndex) || (ageGroupIndexExisting != ageGroupIndex)) {
                    AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle("Please confirm Gender & Age");
                    dialog.setMessage("Gender and Age cannot be changed once saved, please confirm selection.");
                    dialog.setButton(-2,"Cancel", (DialogInterface.OnClickListener) null);
                    // -1 is the positive button. Confirming goes through onConfirmSave to
                    // saveWithAgeGroup with the values read above.
                    dialog.setButton(-1,"Yes, Confirm", (di, y) -> onConfirmSave(displayName, aboutMe, di, y));
                    dialog.show();
                } else {
                    saveWithAgeGroup(displayName, aboutMe);
                }
            }
        } else {
            // With no field changed, a pending avatar is uploaded and its success closes the
            // screen, since saveStep is 1. Otherwise the result only reflects whether the photo
            // was changed or removed.
            if (needToUploadRandomPhoto) {
                uploadProfileImage();
            } else if (photoChanged) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    //region UI Event Handlers

    private void onProfileImageClick(View view) {
        showPhotoOptions();
    }

    private void onChangePhotoClick(View view) {
        showPhotoOptions();
    }

    private void onPhotoOptionSelected(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            // Random animal avatar on a random background colour
            Random random = new Random();
            // nextInt(14) yields 0 to 13, one value per case below; 0 picks the butterfly that is
            // also the default.
            int selectedImage = random.nextInt(14);
            // Each colour channel is 100 to 255, so the background is never darker than 100 in any
            // channel.
            int color = android.graphics.Color.rgb((new Random().nextInt(156) + 100), (new Random().nextInt(156) + 100), (new Random().nextInt(156) + 100));

            int drawable = R.drawable.ic_profile_butterfly;
            switch (selectedImage) {
                case 0: drawable = R.drawable.ic_profile_butterfly; break;
                case 1: drawable = R.drawable.ic_profile_dog; break;
                case 2: drawable = R.drawable.ic_profile_dolphin; break;
                case 3: drawable = R.drawable.ic_profile_dove; break;
                case 4: drawable = R.drawable.ic_profile_fish; break;
                case 5: drawable = R.drawable.ic_profile_hamster; break;
                case 6: drawable = R.drawable.ic_profile_peacock; break;
                case 7: drawable = R.drawable.ic_profile_rabbit; break;
                case 8: drawable = R.drawable.ic_profile_elephant; break;
                case 9: drawable = R.drawable.ic_profile_fox; break;
                case 10: drawable = R.drawable.ic_profile_bear; break;
                case 11: drawable = R.drawable.ic_profile_penguin; break;
                case 12: drawable = R.drawable.ic_profile_swan; break;
                case 13: drawable = R.drawable.ic_profile_koi; break;
            }

            Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), drawable);

            // A new bitmap of the same size and config is filled with the colour, and the drawable
            // is drawn over it. The source is recycled once drawn, because only the composite is
            // kept.
            Bitmap bmp = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), bmp2.getConfig());

            bmp.eraseColor(color);

            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bmp2, 0, 0, null);
            bmp2.recycle();

            // The avatar lives only on the cached contact until saveChanges uploads it.
            ContactCache.getInstance().getCurrentContact().image = bmp;
            loadProfileImage();

            needToUploadRandomPhoto = true;
        } else if (i == 1) {
            this.takePhoto();
        } else if (i == 2) {
            this.pickPhoto();
        } else if (i == 3) {
            // Remove does nothing when the contact has no image.
            if (ContactCache.getInstance().getCurrentContact().image != null) {
                // A discoverable user must confirm in a dialog before removeProfileImage runs;
                // other users remove at once.
                if (UserPrefs.getInstance().cache.isDiscoverableReal()) {
                    AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle("Removal from Mixer");
                    dialog.setMessage("Deleting your profile image will remove you from Mixer, re-add yourself in Mixer once you upload a new image.");
                    dialog.setButton(-2,"Cancel", (DialogInterface.OnClickListener) null);
                    dialog.setButton(-1,"Ok", (di, y) -> onConfirmRemovePhoto(di, y));
                    dialog.show();
                } else {
                    removeProfileImage();
                }
            }
        }
    }

    private void onConfirmRemovePhoto(DialogInterface dialogInterface, int i) {
        removeProfileImage();
    }

    public void showPhotoOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change photo:");

        Bitmap currentBitmap = ContactCache.getInstance().getBitmap(ContactCache.getInstance().getCurrentUserId(), false);
        // Delete is enabled only for a cached bitmap that is not the shared default profile
        // bitmap, compared by reference.
        boolean enableDelete = currentBitmap != null && (currentBitmap != MediaCache2.getInstance().defaultProfile);

        // onPhotoOptionSelected handles the adapter's option positions: 0 generated avatar, 1
        // camera, 2 gallery, 3 remove.
        builder.setAdapter(new AvatarOptionsAdapter(this, enableDelete), createPhotoOptionsListener());
        builder.show();
    }

    //endregion
}
