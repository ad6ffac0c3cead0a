/*
 * Composes a new Tips post as text, image or audio on top of ComposeBaseActivity and hands the
 * created post's URI back to the caller. onCreate wires the caption field and four buttons, then
 * checkPostingRestrictions may disable all of them. Audio and image sends go to the base class's
 * upload helpers tagged ParadiseTips, while text goes through sendPost, which runs
 * AddParadiseTipTask. sendPost and sendAudioPost check and set the inherited uploading flag, and
 * sendPost's callbacks clear it.
 */
package co.ralvovel.ralvovel.ui.paradise.tips.newpost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.MediaCache2;
import app.cache.MessageCache;
import app.cache.UiUtils;
import app.data.MediaMessage;
import app.backup.ErrorLogger;
import app.model.FeedFilter;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.ScreenType;
import app.network.AddParadiseTipTask;
import app.posting.ComposeBaseActivity;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ImageEditText;

public class TipsNewPostActivity extends ComposeBaseActivity {

	@Override
	protected void sendAudioPost(byte[] data, int dur, final String placementText) {
		// A null or empty recording is dropped. So is any call while uploading is set. Neither
		// case shows the user anything.
		if (data != null && data.length != 0 && !uploading) {
			// Set before the upload starts so a second tap cannot build a second message. This
			// method never clears it.
			uploading = true;
			final long time = ChatText.nowMillis();
			// The file name joins the current user id, the audio type marker and the timestamp.
			// Two recordings by one user get distinct names as long as nowMillis differs, and the
			// same time value goes into the message.
			String audioFilename = ContactCache.getInstance().getCurrentUserId()
					+ MediaCache2.getTypeMarker(MessageKind.Audio) + time;
			final MediaMessage msg = new MediaMessage(audioFilename, data, ContactCache.getInstance().getCurrentUserId(), time, dur);
			// The upload and the later posting are left to the base class, tagged with the
			// ParadiseTips screen and the shared DataStore.
			uploadAudio(msg, placementText, ScreenType.ParadiseTips, DataStore.getInstance());
		}
	}

	@Override
	protected void sendImagePost(Bitmap resizedBmp, String placementText) {
		// Unlike audio, no uploading check is made here, and the bitmap goes straight to the base
		// class's upload helper.
		uploadImage(resizedBmp, placementText, ScreenType.ParadiseTips, DataStore.getInstance());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paradise_tips_new);

		captionInput = ((ImageEditText) findViewById(R.id.inputText));
		// Runs 100 ms later on the input's own message queue rather than inside onCreate.
		captionInput.postDelayed(this::focusInputAndTap, 100);
		addCaptionWatcher();

		findViewById(R.id.photoCamera).setOnClickListener(this::onPhotoCameraClick);
		findViewById(R.id.photoStorage).setOnClickListener(this::onPhotoStorageClick);
		findViewById(R.id.audioBtn).setOnClickListener(this::onAudioClick);
		findViewById(R.id.BtnPost).setOnClickListener(this::onPostClick);

		// Must follow the findViewById calls above, since it uses captionInput and disables the
		// same four buttons.
		checkPostingRestrictions();
	}

	private void focusInputAndTap() {
		// findViewById returns null when the layout has no view with that id, and the delayed call
		// then does nothing.
		if (captionInput == null) {
			return;
		}
		captionInput.requestFocus();
		// A synthetic ACTION_DOWN followed by ACTION_UP at (0,0) imitates a tap on the input in
		// addition to requesting focus. Both events use the current uptime as their down and event
		// time.
		captionInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
		captionInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
	}

	private void onPhotoCameraClick(View view) {
		takePhoto();
	}

	private void onPhotoStorageClick(View view) {
		pickPhoto();
	}

	private void onAudioClick(View view) {
		submitCaption();
	}

	private void onPostClick(View view) {
		// Trims the caption and posts it as plain text with no image or audio. An all-whitespace
		// caption trims to empty, and sendPost ignores it.
		sendPost(captionInput.getText().toString().trim(), MessageKind.Text, null, null);
	}

	@Override
	protected void sendPost(final String text, final MessageKind kind, final Bitmap image, final MediaMessage audio) {
		// Empty text, and any call made while uploading is set, return without feedback.
		if (text.length() != 0 && !uploading) {
			// Flagged text may be rejected before posting
			if (kind == MessageKind.Text && MessageCache.getInstance().isLinkOnly(text) && showLinkReminderOnce()) {
				return;
			}
			// Set only after the link check, so a rejected link-only post leaves posting
			// available.
			uploading = true;
			// The activity's toString serves as the fragment tag for the progress dialog.
			progressDialog.show(getSupportFragmentManager(), toString());
			AddParadiseTipTask task = new AddParadiseTipTask(text, kind);
			task.setCallback(new AddParadiseTipTask.AddParadiseTipCallback() {
				@Override
				public void onError(String message) {
					// Clearing the flag and dismissing the dialog first lets a retry from the
					// dialogs below start a new send.
					uploading = false;
					progressDialog.dismiss();
					// Only this exact connection-failure text offers a retry: image and audio
					// posts get a retry dialog, and every other error gets a toast.
					if (kind == MessageKind.Image && message.equals("Connection failure, please ensure internet connection is active.")) {
						// The second element of ChatText.splitAtSign(text) is used as the caption
						// handed to the retry dialog.
						String caption = ChatText.splitAtSign(text)[1];
						showImageUploadRetry(image, caption);
					} else if (kind == MessageKind.Audio
							&& message.equals("Connection failure, please ensure internet connection is active.")) {
						String caption = ChatText.splitAtSign(text)[1];
						// Audio retries pass the same screen type and store that sendAudioPost
						// used for the first upload.
						showAudioUploadRetry(audio, caption, ScreenType.ParadiseTips, DataStore.getInstance());
					} else {
						UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
					}
				}

				@Override
				public void onAdded(String uri) {
					progressDialog.dismiss();
					uploading = false;
					// The new post's URI goes back to the caller as the result intent's data with
					// RESULT_OK, then the screen closes.
					Intent intent = new Intent();
					intent.setData(Uri.parse(uri));
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			task.send();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_info) {
			UiUtils.showInfoDialog(this, "About Tips", "Share a 200-character inspiration with the world. Use hashtags # to tag your Tips so it can be searched by others.");
		} else {
			// Items other than menu_info fall through to the base class, while the handled item
			// returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Either of two limits triggers the lockout, which disables the caption and all four buttons
	 * and puts a notice in the caption. One limit is an app first installed under 12 hours ago.
	 * The other is a last Tips post made under 4 hours ago.
	 */
	private void checkPostingRestrictions() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			long installTime = packageInfo.firstInstallTime;
			// 12 * 60 * 60 * 1000 = 43,200,000 ms, so elapsed is the moment 12 hours ago. An
			// install time after it means the install is newer than 12 hours.
			final long elapsed = ChatText.nowMillis() - (12 * 60 * 60 * 1000);
			if (installTime > elapsed) {
				captionInput.setText("There is a 12-hour restriction on new users when creating a new Tip. In the meantime, try posting some comments to other Tips ^.^");
				captionInput.setTextColor(ContextCompat.getColor(this, R.color.threadUnread));
				captionInput.setEnabled(false);
				findViewById(R.id.photoCamera).setEnabled(false);
				findViewById(R.id.photoStorage).setEnabled(false);
				findViewById(R.id.audioBtn).setEnabled(false);
				findViewById(R.id.BtnPost).setEnabled(false);
			} else {
				// Checked only for installs older than 12 hours. A stored time of 0 or less counts
				// as never posted.
				long lastPost = UserPrefs.getInstance().getSocialPostedTime(FeedFilter.Tips);
				// 4 * 60 * 60 * 1000 = 14,400,000 ms. Example: a post at now minus 3 hours is
				// later than now minus 4 hours, so posting stays blocked for about one more hour.
				if (lastPost > 0 && lastPost > ChatText.nowMillis() - (4 * 60 * 60 * 1000)) {
					captionInput.setText("Thank you for posting Tips! Please wait few hours to continue posting more ^.^");
					captionInput.setTextColor(ContextCompat.getColor(this, R.color.threadUnread));
					captionInput.setEnabled(false);
					findViewById(R.id.photoCamera).setEnabled(false);
					findViewById(R.id.photoStorage).setEnabled(false);
					findViewById(R.id.audioBtn).setEnabled(false);
					findViewById(R.id.BtnPost).setEnabled(false);
				}
			}
		} catch (Exception e) {
			// A failed package lookup is only logged, and the screen then stays enabled.
			ErrorLogger.log(LogTag.Other, "Failed to prompt on " + TipsNewPostActivity.class.getSimpleName());
		}
	}

	/**
	 * The intent carries no extras, and the caller reads the posted URI from the activity result.
	 */
	public static Intent newIntent(Context context) {
		return new Intent(context, TipsNewPostActivity.class);
	}

}
