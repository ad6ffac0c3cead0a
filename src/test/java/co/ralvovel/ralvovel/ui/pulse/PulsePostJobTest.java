package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ChatText;
import app.model.FeedFilter;
import app.settings.UserPrefs;
import backend.Backend;
import device.Phone;
import device.TestApp;

/** Writing a pulse post from the app's start, within the code's posting limits. */
@RunWith(RobolectricTestRunner.class)
public class PulsePostJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /** P3: text posts go to World for the other user; once the two-hour buffer is full the next is held back. */
    @Test
    public void newPostsReachTheFeedAndTheRateLimitHoldsTheNext() throws Exception {
        String bob = call("bob2", null, "account_register", "username", "bob2", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Cara", "cara", "secret99");
        run(phone, "tap Pulse", "wait 2", "tap What's on your mind? Tap to post", "type inputText Fresh bread from the corner bakery today", "tap BtnPost", "wait 2",
                "tap What's on your mind? Tap to post", "type inputText Second post: the park is full of kites", "tap BtnPost", "wait 2");
        assertTrue(phone.screen().contains("postText: Second post: the park is full of kites"));
        String feed = call("bob2", bob, "pulse_getposts", "scope", "0", "offset", "0");
        assertTrue(feed, feed.contains("Fresh bread from the corner bakery today") && feed.contains("Second post: the park is full of kites"));

        // The buffer holds 3 x pulseLimit post times; four more recent ones fill it.
        for (int i = 0; i < 4; i++) UserPrefs.getInstance().setSocialPostedTime(FeedFilter.Pulse, ChatText.nowMillis());
        run(phone, "tap What's on your mind? Tap to post");
        assertTrue(phone.screen().contains("only your 2 most recent posts to World are visible"));
        run(phone, "back");
        assertTrue(phone.screen().contains("Please wait few hours"));
        assertFalse(phone.find("BtnPost").isEnabled());
    }
}
