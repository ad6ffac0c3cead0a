package co.ralvovel.ralvovel.ui.caption.video;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

/*
 * Capture the video.
 */
public class VideoCaptureActivity extends RalvoVelBaseActivity {
    boolean started = false;

    /*
     * The activity result
     * @param requestCode
     * @param resultCode
     * @param data intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) data.getData();
    }

    /*
     * Create the activity and start the intent
     */
    @Override
    public void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds, so recording stops after 5 seconds.
        videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);  //5 second limit
        // If no app can handle video capture, nothing is started and this activity stays open.
        if (videoIntent.resolveActivity(getPackageManager()) != null) {
            // 955 comes back as requestCode in onActivityResult, which does not check it.
            startActivityForResult(videoIntent,955);
        }
    }
}
