package co.ralvovel.ralvovel.ui.conversation;

import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.ShopInventory;
import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13, J14: a gift bought in the shop is sent and used up, the friend gets it; the clipboard tab asks for premium. */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasJobTest {

    @Test
    public void giftSentAndClipsNeedPremium() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Alice", "aliceg", "secret99");
        Peer bob = Peer.register(backend, "bobg");
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "aliceg", "message", "Hi Alice");
        run(phone, "tap More", "tap btnShop", "tap shopGifts", "tap btnBuy", "tap Buy", "wait 2", "back", "tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOBG");
        run(phone, "tap btnSticker", "tap Gifts", "tap stickerCount", "wait 2");
        assertEquals(0, ShopInventory.getInstance().getItems().size());
        String inbox = bob.call("account_sync");
        assertTrue(inbox, inbox.contains("gift_rose"));
        run(phone, "back");
        assertTrue(phone.screen(), phone.screen().contains("Preview: \u2606Gift\u2606")); // the list labels the gift
        Ui.tapRow(phone, "BOBG");

        run(phone, "tap btnSticker", "tap Clipboard");
        assertTrue(phone.screen(), phone.screen().contains("Upgrade"));
    }
}
