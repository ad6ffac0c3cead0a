package co.ralvovel.ralvovel.ui.conversation;

import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.MediaCache2;
import app.model.VoicePitch;
import app.profile.PhotoCaptureActivity;
import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11, J12, J17, J18, J20: a voice message recorded on the phone, with a pitch effect, and a photo with its caption reach the friend, files
 * included; the friend's photo and voice message are downloaded and shown, the voice plays and the photo opens; J20: the chat's
 * photos are listed. A voice message plays again when its chat is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobTest {

    @Test
    public void voiceAndPhotoReachTheFriend() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Alice", "alicec", "secret99");
        TestApp.allowMedia();
        Peer bob = Peer.register(backend, "bobc");
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "alicec", "message", "Hi Alice");
        phone.act("tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOBC");
        run(phone, "tap btnMedia", "tap Use Microphone", "tap btn_record", "wait 2", "tap btn_record", "tap btnSend", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("-: 00:0") && !phone.screen().contains("-: 00:00")); // the take's length is sent
        run(phone, "tap btnMedia", "tap Use Microphone", "tap btn_record", "wait 2", "tap btn_record",
                "tap audio_edit", "tap lowPitch", "wait 2", "type audio_inputText Listen to this", "tap btnSend", "wait 2");
        run(phone, "type inputText Look at this", "tap btnMedia", "tap Choose Photos");
        ((PhotoCaptureActivity) phone.top()).onActivityResult(11, Activity.RESULT_OK, new Intent().setData(TestApp.pickedPhoto()));
        run(phone, "wait 1", "tap btnSend", "wait 2");

        JSONArray thread = new JSONObject(bob.call("account_sync")).getJSONObject("m").getJSONArray("m:1:alicec");
        String voice = null, photo = null;
        for (int i = 0; i < thread.length(); i++) {
            String text = thread.optString(i);
            if (text.endsWith("@Listen to this")) voice = text.split("@")[0];
            if (text.endsWith("@Look at this")) photo = text.split("@")[0];
        }
        assertTrue(thread.toString(), voice != null && photo != null);
        // J12: the low pitch effect also plays 10% faster, so the clip sent is shorter than the take
        long take = new java.io.File(MediaCache2.getNamedFilePath(VoicePitch.normal, "m4a")).length();
        assertEquals(take / 1.1, bob.call("audioget/" + voice + ".m4a").length(), take / 50.0);
        assertFalse(bob.call("images/" + photo + ".png").isEmpty());

        // J17, J18: the friend's photo and voice message are downloaded and shown.
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(TestApp.pickedPhoto().getPath()));
        bob.upload("imagesendmessage", png, "tousername", "alicec", "imagename", "bobc?1700000000777", "caption", "From Bob");
        bob.upload("audiosendmessage", new byte[2 * 88200], "tousername", "alicec", "filename", "bobc~1700000000778", "caption", "Hear Bob");
        run(phone, "back");
        Ui.pullToRefresh(phone);
        assertTrue(phone.screen(), phone.screen().contains("Preview: (Audio) Hear Bob")); // the list labels the voice message
        Ui.tapRow(phone, "BOBC");
        run(phone, "wait 2");
        String shown = phone.screen();
        assertTrue(shown, shown.contains("convoText: From Bob") && shown.contains("convoText: Hear Bob") && !shown.contains("bobc?"));
        ((android.view.ViewGroup) phone.find("audioView")).getChildAt(0).performClick(); // play, 2 s long
        run(phone, "wait 1");
        assertTrue(phone.screen(), phone.screen().contains("-: 00:01"));
        run(phone, "back");
        Ui.tapRow(phone, "BOBC"); // the chat opened again: the voice message plays again
        ((android.view.ViewGroup) phone.find("audioView")).getChildAt(0).performClick();
        run(phone, "wait 1");
        assertTrue(phone.screen(), phone.screen().contains("-: 00:01"));
        run(phone, "tap From Bob", "wait 1");
        assertEquals("ImagePreviewActivity", phone.top().getClass().getSimpleName());
        run(phone, "back", "tap menu_more", "tap Media", "wait 1"); // J20: the chat's media
        assertEquals("ConvoViewMediaActivity", phone.top().getClass().getSimpleName());
        assertEquals(2, TestApp.rows(phone, co.ralvovel.ralvovel.R.id.list)); // the photo sent and the one received

        // A caption holding a backslash and a u, as a Windows path does, is shown as written.
        bob.upload("imagesendmessage", png, "tousername", "alicec", "imagename", "bobc?1700000000779", "caption", "Saved in C:\\users\\bob");
        run(phone, "back", "back");
        Ui.pullToRefresh(phone);
        assertTrue(phone.screen(), phone.screen().contains("Preview: (Photo) Saved in C:\\users\\bob"));
    }
}
