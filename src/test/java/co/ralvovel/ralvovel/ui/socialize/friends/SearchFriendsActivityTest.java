package co.ralvovel.ralvovel.ui.socialize.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cache.ContactCache;
import app.core.AppContext;
import app.data.UserProfile;
import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.UserRelation;
import app.network.RegisterRequest;
import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;

// Searching users lists the other members; Add sends them a friend request.
@RunWith(RobolectricTestRunner.class)
public class SearchFriendsActivityTest {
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

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("no answer from the backend", done.getAsBoolean());
    }

    private static void signUp(String name) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        RegisterRequest request = new RegisterRequest("", name, name, "pw-" + name, AudienceGroup.World, AnonymityMode.All);
        request.setCallback(new RegisterRequest.Callback() {
            @Override public void onSuccess() { result.set("ok"); }
            @Override public void onError(String error) { result.set(error); }
        });
        request.execute();
        await(() -> result.get() != null);
        assertEquals("ok", result.get());
    }

    @Test
    public void aSuggestedUserCanBeSentAFriendRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.getInstance().load(app);
        AppContext.getInstance().init(app);
        String bob = "bob" + System.nanoTime();
        signUp(bob);
        signUp("me" + System.nanoTime());

        ActivityController<SearchFriendsActivity> controller = Robolectric.buildActivity(SearchFriendsActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        RecyclerView list = controller.setup().get().findViewById(R.id.searchfriendsList);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        RecyclerView.ViewHolder row = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(row, 0);
        assertEquals(bob, ((TextView) row.itemView.findViewById(R.id.Name)).getText().toString());
        row.itemView.findViewById(R.id.btnAdd).performClick();

        await(() -> {
            UserProfile contact = ContactCache.getInstance().getContacts().get(bob);
            return contact != null && contact.contactStatus == UserRelation.PendingFriendOut;
        });
        assertTrue(ContactCache.getInstance().getPendingIds().contains(bob));
    }
}
