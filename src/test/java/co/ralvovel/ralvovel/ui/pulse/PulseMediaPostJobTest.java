/*
 * Posts a voice note and then a photo from the phone, each with a caption, and checks through a
 * second account's feed call that both arrive. Media permissions are granted first. The photo pick
 * is fed straight into the capture activity's result method, with no real gallery round trip.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.profile.PhotoCaptureActivity;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P3 with media: a voice post and a photo post, each with its caption, reach the other user's World feed. */
@RunWith(RobolectricTestRunner.class)
public class PulseMediaPostJobTest {

    @Test
    public void voiceAndPhotoPostsReachTheFeed() throws Exception {
        TestApp.startBackend();
        String bob = call("bob3", null, "account_register", "username", "bob3", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Dee", "dee3", "secret99");
        TestApp.allowMedia();
        // btn_record is tapped twice around a three-second wait, so a recording is started and
        // stopped before sending.
        run(phone, "tap Pulse", "wait 2", "tap What's on your mind? Tap to post", "type inputText Rain on the roof",
                "tap audioBtn", "tap btn_record", "wait 3", "tap btn_record", "tap btnSend", "wait 2");
        run(phone, "tap What's on your mind? Tap to post", "type inputText Sunset at the pier");
        ((PhotoCaptureActivity) phone.top()).onActivityResult(11, Activity.RESULT_OK, new Intent().setData(TestApp.pickedPhoto())); // the gallery app's answer
        run(phone, "wait 1", "tap btnSend", "wait 2");

        String feed = call("bob3", bob, "pulse_getposts", "scope", "0", "offset", "0");
        // Each caption is expected right after an @, the mark between the media part and the
        // caption in the stored post text.
        assertTrue(feed, feed.contains("@Rain on the roof") && feed.contains("@Sunset at the pier"));
    }
}
