package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.ConversationStore;
import app.cache.SyncProcessor;
import app.core.AppContext;
import app.data.AnonymousComment;
import app.data.Conversation;
import app.data.MediaMessage;
import app.model.ActivityType;
import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.CommentScope;
import app.model.Emotion;
import app.model.MediaScope;
import app.model.MessageKind;
import app.model.RatingScope;
import app.model.ScreenType;
import app.settings.UserPrefs;
import backend.Backend;

/** Request tasks sent through the app's own queue to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty(AppContext.BACKEND_PROPERTY, backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty(AppContext.BACKEND_PROPERTY);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.getInstance().load(app);
        // Prefs are loaded before AppContext is initialised on every test, so a token changed by
        // one test is reread from storage and not carried in memory.
        AppContext.getInstance().init(app);
    }

    /** Idles the main Looper (where Volley delivers) until the task has answered. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // At most 400 rounds, each idling the Looper for 100 ms of virtual time and sleeping 10 ms
        // of real time, so a task gets up to about 4 s of real waiting and 40 s of Looper time.
        // The loop stops as soon as a callback has filled the reference.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Reaching here with no value means no callback ran within the rounds, and the test fails
        // with this message.
        assertNotNull("no answer from the task", result.get());
        return result.get();
    }

    private static String unique(String name) {
        return name + System.nanoTime();
    }

    private static void signUp(String name) throws InterruptedException {
        AtomicReference<String> done = new AtomicReference<>();
        // The password is "pw-" plus the name, the same form logIn uses, so an account made here
        // can be signed into later.
        RegisterRequest request = new RegisterRequest("", name, name, "pw-" + name, AudienceGroup.World, AnonymityMode.All);
        request.setCallback(new RegisterRequest.Callback() {
            @Override public void onSuccess() { done.set("ok"); }
            @Override public void onError(String error) { done.set(error); }
        });
        request.execute();
        // The callback stores "ok" or the error text, so a failed sign-up shows the server's
        // reason in the assertion message.
        assertEquals("ok", await(done));
    }

    private static void logIn(String name) throws InterruptedException {
        AtomicReference<String> done = new AtomicReference<>();
        LoginRequest request = new LoginRequest(name, "pw-" + name, "", false);
        request.setCallback(new LoginRequest.Callback() {
            @Override public void onSuccess() { done.set("ok"); }
            @Override public void onError(String error) { done.set(error); }
        });
        request.execute();
        assertEquals("ok", await(done));
    }

    private static void befriend(String name) throws InterruptedException {
        AtomicReference<String> done = new AtomicReference<>();
        FriendRequest request = new FriendRequest(name);
        request.setListener(new FriendRequest.Callback() {
            @Override public void onSuccess() { done.set("ok"); }
            @Override public void onError(String error) { done.set(error); }
        });
        request.send();
        // Like signUp and logIn, this fails with the error text unless the request was accepted.
        assertEquals("ok", await(done));
    }

    @Test
    public void pulsePostCreatedThenListed() throws Exception {
        signUp(unique("poster"));
        AtomicReference<String> posted = new AtomicReference<>();
        // The listing below filters on Love and Friends to match the emotion and audience this
        // post is created with.
        CreatePulsePost create = new CreatePulsePost("first pulse", MessageKind.Text, true, Emotion.Love, AudienceGroup.Friends);
        create.setListener(new CreatePulsePost.PulsePostCallback() {
            @Override public void onPosted(String newId) { posted.set(newId); }
            @Override public void onError(String error) { posted.set("error " + error); }
        });
        create.send();
        // On failure the stored value is "error " plus the reason, and that string becomes pid, so
        // the postId check below would fail and show it.
        String pid = await(posted);

        AtomicReference<ArrayList<AnonymousComment>> listed = new AtomicReference<>();
        PulsePostsTask list = new PulsePostsTask("Love", AnonymityMode.All, AudienceGroup.Friends, CommentScope.Me, RatingScope.All, MediaScope.All, 0);
        list.setListener(new PulsePostsTask.PulsePostsListener() {
            @Override public void onPosts(ArrayList<AnonymousComment> comments) { listed.set(comments); }
            // An error is thrown from inside the callback, so it surfaces during the Looper idling
            // in await, not as a timeout.
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        list.send();
        ArrayList<AnonymousComment> posts = await(listed);

        assertEquals(1, posts.size());
        assertEquals(pid, posts.get(0).postId);
        assertEquals("first pulse", posts.get(0).body);
        assertEquals(Emotion.Love, posts.get(0).emotion);
    }

    @Test
    public void messageSentThenFetchedByRecipient() throws Exception {
        String bob = unique("bob"), alice = unique("alice");
        signUp(bob);
        signUp(alice);
        // Friend requests are made from both accounts in turn, with the log-ins switching between
        // them, so the message below passes between friends, unlike the refused one in
        // serverErrorTextReachesErrorListener.
        befriend(bob);
        logIn(bob);
        befriend(alice);
        logIn(alice);

        AtomicReference<String> sent = new AtomicReference<>();
        // Sent while logged in as alice, addressed to bob.
        SendMessageTask send = new SendMessageTask(bob, "hello bob", 0);
        send.setCallback(new SendMessageTask.SendMessageListener() {
            @Override public void onDone() { sent.set("ok"); }
            @Override public void onError(String error) { sent.set(error); }
        });
        send.send();
        assertEquals("ok", await(sent));

        // Logging in as bob makes the sync fetch bob's side, where the message arrives in the
        // conversation keyed by alice.
        logIn(bob);
        AtomicReference<SyncProcessor.SyncResult> synced = new AtomicReference<>();
        AccountSync sync = new AccountSync();
        sync.setListener(new AccountSync.AccountSyncListener() {
            @Override public void onSynced(SyncProcessor.SyncResult result) { synced.set(result); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        sync.send();
        SyncProcessor.SyncResult result = await(synced);

        assertEquals(ActivityType.NormalMessage, result.notificationType);
        Conversation convo = ConversationStore.getInstance().getConversation(alice);
        // The newest message is the last element of the conversation's list.
        assertEquals("hello bob", convo.messages.get(convo.messages.size() - 1).text);
    }

    @Test
    public void uploadIsServedBackByKey() throws Exception {
        String erin = unique("erin");
        signUp(erin);
        byte[] clip = {0, 1, 2, (byte) 0xff, 13, 10, 45, 45, 7};
        // The key is the user name, a fixed "~1", then the current time in hundredths of a second.
        // For example, 12345 ms gives 1234. The key is unique per upload, and the download fetches
        // the clip back by it.
        String key = erin + "~1" + System.currentTimeMillis() / 10;

        AtomicReference<String> uploaded = new AtomicReference<>();
        SendAudioOnly upload = new SendAudioOnly(new MediaMessage(key, clip, "audio/mp4", 0, 0), ScreenType.Profile);
        upload.setListener(new SendAudioOnly.SendOnlyCallback() {
            @Override public void onSuccess() { uploaded.set("ok"); }
            @Override public void onError(String error) { uploaded.set(error); }
        });
        upload.send();
        assertEquals("ok", await(uploaded));

        AtomicReference<byte[]> downloaded = new AtomicReference<>();
        AudioDownload download = new AudioDownload(key, ScreenType.Profile);
        download.setListener(new AudioDownload.AudioDownloadListener() {
            @Override public void onDownloaded(byte[] bytes) { downloaded.set(bytes); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        download.send();
        // The downloaded bytes must equal the uploaded clip exactly, byte for byte.
        assertArrayEquals(clip, await(downloaded));
        // Once the download has answered, AudioDownload holds no URL still waiting.
        assertTrue(AudioDownload.pendingUrls.isEmpty());
    }

    @Test
    public void serverErrorTextReachesErrorListener() throws Exception {
        String carol = unique("carol");
        signUp(carol);
        // A second account is signed up after carol, and no friend request is made between any two
        // accounts here.
        signUp(unique("dave"));

        // A message to a user who is not a friend is refused with the reason in the header.
        AtomicReference<String> refused = new AtomicReference<>();
        SendMessageTask send = new SendMessageTask(carol, "hi", 0);
        send.setCallback(new SendMessageTask.SendMessageListener() {
            @Override public void onDone() { refused.set("sent"); }
            @Override public void onError(String error) { refused.set(error); }
        });
        send.send();
        // The error listener receives the server's reason text unchanged.
        assertEquals("Not friends", await(refused));

        // A stale token: BaseRequestTask hands the "response" header text to the listener.
        UserPrefs.getInstance().setToken("stale");
        AtomicReference<String> failed = new AtomicReference<>();
        UpdatePassword update = new UpdatePassword("secret");
        update.setListener(new UpdatePassword.PasswordCallback() {
            @Override public void onSuccess() { failed.set("saved"); }
            @Override public void onError(String error) { failed.set(error); }
        });
        update.send();
        // With the stored token replaced by "stale", the request is refused and the listener gets
        // "Unauthorized".
        assertEquals("Unauthorized", await(failed));
    }
}
