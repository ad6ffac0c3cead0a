package co.ralvovel.ralvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ConversationStore;
import device.Phone;
import device.TestApp;

/** A chat message pushed to the phone reaches the app's store and the Social list. */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void aPushedChatMessageReachesTheSocialList() throws Exception {
        Phone phone = TestApp.registerNewUser("Cleo", "cleo33", "secret12");

        phone.act("push time=" + (System.currentTimeMillis() + 60000) + ";message=Hello Cleo;fromname=Dan;"
                + "messagetype=convomessage;fromusername=dan44;tousername=cleo33");
        phone.act("tap Social");

        assertEquals("Hello Cleo", ConversationStore.getInstance().getConversation("dan44").messages.get(0).text);
        assertTrue(phone.screen(), phone.screen().contains("Hello Cleo"));
    }
}
