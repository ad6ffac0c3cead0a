/*
 * Lets a user write a new post under one forum topic. The topic id arrives as the "topicID" extra
 * from createIntent, and the title and caption come from two inputs. sendPost sends them with
 * VipForumAddPostTask. Taking or picking a photo leads through the base class to sendImagePost,
 * which uploads the bitmap first and then calls sendPost again with an image caption. The
 * inherited uploading flag blocks a second send while one is in flight. On success the new entry
 * id is handed back to the caller as the result Uri and the screen closes.
 */
package co.ralvovel.ralvovel.ui.paradise.vip.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ImageEditText;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.SectionCache;
import app.cache.UiUtils;

import app.data.MediaMessage;

import app.forum.PhotoUploadTask;
import app.forum.VipForumAddPostTask;

import app.model.MessageKind;
import app.model.ScreenType;

import app.posting.ComposeBaseActivity;

public class VIPLoungeNewPostActivity  extends ComposeBaseActivity {

    private String topicId;
    private EditText titleInput;

    private void onPhotoCameraClick(View view) {
        takePhoto();
    }

    private void onPhotoStorageClick(View view) {
        pickPhoto();
    }

    private void onPostClick(View view) {
        // Text posts carry no bitmap or media. The caption is trimmed here and again inside
        // sendPost.
        this.sendPost(captionInput.getText().toString().trim(), MessageKind.Text, null, null);
    }

    public static Intent createIntent(Context context, String topicId) {
        Intent intent = new Intent(context, VIPLoungeNewPostActivity.class);
        intent.putExtra("topicID", topicId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipforum_posts_new);
        topicId = getIntent().getStringExtra("topicID");

        captionInput = (ImageEditText) this.findViewById(R.id.inputText);
        addCaptionWatcher();

        titleInput = (EditText) this.findViewById(R.id.inputTitle);

        findViewById(R.id.photoCamera).setOnClickListener(view -> onPhotoCameraClick(view));
        findViewById(R.id.photoStorage).setOnClickListener(view -> onPhotoStorageClick(view));
        findViewById(R.id.BtnPost).setOnClickListener(view -> onPostClick(view));
     }

    @Override
    protected void sendPost(final String caption, final MessageKind kind, final Bitmap bitmap, final MediaMessage media) {
        // Nothing is sent when the caption or title is empty or a send is already running, and no
        // toast is shown. For example, a caption of only spaces reaches here as an empty string
        // from onPostClick and is dropped silently.
        if (caption.length() == 0 || uploading || titleInput.length() == 0)
            return;

        // Set before the task starts so that repeated taps on Post return at the check above until
        // onError or onPostAdded clears the flag.
        uploading = true;
        progressDialog.show(this.getSupportFragmentManager(),this.toString());

        VipForumAddPostTask task = new VipForumAddPostTask(topicId, titleInput.getText().toString().trim(), caption.trim(), kind);
        task.setListener(new VipForumAddPostTask.Listener() {
            @Override
            public void onError(String message) {
                uploading = false;
                progressDialog.finishProgress();

                // An image post whose error is exactly the connection-failure text gets a retry
                // offer. The retry uses the second element that ChatText.splitAtSign returns for
                // the "<key>@<tempId>" caption built in sendImagePost. Errors that reach the final
                // branch are shown as a toast.
                if (kind == MessageKind.Image && message.equals("Connection failure, please ensure internet connection is active.")) {
                    String mediaId = ChatText.splitAtSign(caption)[1];
                    showImageUploadRetry(bitmap, mediaId);
                } else if (kind == MessageKind.Audio && message.equals("Connection failure, please ensure internet connection is active.")) {
                    String mediaId = ChatText.splitAtSign(caption)[1];
                } else {
                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onPostAdded(String entryId) {
                progressDialog.finishProgress();
                uploading = false;

                Intent resultIntent = new Intent();
                // The list screen reads this Uri back with getDataString and looks the entry up by
                // that string, so the entry id must be the whole data string.
                Uri entryUri = Uri.parse(entryId);
                resultIntent.setData(entryUri);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        task.send();
    }

    @Override
    protected void sendAudioPost(byte[] bytes, int duration, final String tempId) {

    }

    @Override
    protected void sendImagePost(Bitmap bitmap, final String tempId) {
        // As the comments screen does: the image goes up under user id + image marker + time,
        // then the post is sent as "<key>@<caption>".
        if (titleInput.length() == 0) {
            UiUtils.showToast(getApplicationContext(), "Please enter a title first.", Toast.LENGTH_SHORT);
            return;
        }
        // The key joins the current user id, the image type marker and the current time in
        // milliseconds. Two photos from one user get different keys unless they are taken in the
        // same millisecond.
        final String uid = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Image) + ChatText.nowMillis();
        progressDialog.show(getSupportFragmentManager(), toString());
        PhotoUploadTask task = new PhotoUploadTask(bitmap, uid, ScreenType.VIPForum);
        task.setListener(new PhotoUploadTask.Listener() {
            @Override
            public void onComplete() {
                progressDialog.finishProgress();
                // The bitmap is cached under the upload key before the post that refers to that
                // key is sent.
                SectionCache.getInstance().saveBitmap(uid, bitmap);
                // uploading is still false at this point, and the caption "<key>@<tempId>" is
                // never empty. So this call passes the guard in sendPost as long as the title is
                // still filled in.
                sendPost(uid + "@" + tempId, MessageKind.Image, bitmap, null);
            }

            @Override
            public void onError(String message) {
                progressDialog.finishProgress();
                if (message.equals("Connection failure, please ensure internet connection is active.")) {
                    // The retry gets the bitmap and tempId, so the whole upload can start again.
                    showImageUploadRetry(bitmap, tempId);
                } else {
                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
                }
            }
        });
        task.send();
    }
}
