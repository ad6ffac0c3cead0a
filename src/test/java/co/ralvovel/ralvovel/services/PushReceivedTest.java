package co.ralvovel.ralvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ConversationStore;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import device.Phone;
import device.TestApp;

/** A chat message pushed to the phone reaches the app's store and the Social list; a pushed photo the server lacks can be fetched again. */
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

        // A pushed photo whose file the server lacks: its fetch gives up as the phone's clock runs; a tap tries again.
        phone.act("push time=" + (System.currentTimeMillis() + 60000) + ";message=dan44?1700000000001@Lost photo;fromname=Dan;"
                + "messagetype=convoimage;fromusername=dan44;tousername=cleo33");
        phone.act("tap (Photo) Lost photo");
        assertTrue(phone.screen(), phone.screen().contains("convoText: (Tap to download again)"));
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(TestApp.pickedPhoto().getPath()));
        Peer.register(TestApp.startBackend(), "dan44").upload("imageuploadonly", png, "imagename", "dan44?1700000000001");
        phone.act("tap (Tap to download again)");
        assertTrue(phone.screen(), phone.screen().contains("convoText: Lost photo"));
    }
}
