package co.ralvovel.ralvovel.ui.conversation;

import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.ConversationStore;
import app.cache.ShopInventory;
import app.data.ChatMessage;
import app.model.MessageKind;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13, J14: a friend's gift arrives with its picture; a gift bought in the shop is sent and used up, the friend gets it; the clipboard tab asks for premium. */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasJobTest {

    @Test
    public void giftSentAndClipsNeedPremium() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Alice", "aliceg", "secret99");
        Peer bob = Peer.register(backend, "bobg");
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "aliceg", "message", "Hi Alice");
        bob.call("shop_buysell", "id", "0010", "count", "1", "isSelling", "0");
        bob.call("convo_sendgift", "tousername", "aliceg", "giftid", "0010");
        run(phone, "tap More", "tap btnShop", "tap shopGifts", "tap btnBuy", "tap Buy", "wait 2", "back", "tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOBG");
        ChatMessage got = ConversationStore.getInstance().getConversation("bobg").messages.stream().filter(m -> m.mediaType == MessageKind.StickerGift).findFirst().get();
        assertEquals(R.drawable.ic_shop_0010, ShopInventory.drawableForCode(got.text)); // Bob's gift, with its own picture
        run(phone, "tap btnSticker", "tap Gifts", "tap stickerCount", "wait 2");
        assertEquals(1, ShopInventory.getInstance().getItems().size()); // Bob's gift stays
        String inbox = bob.call("account_sync");
        assertTrue(inbox, inbox.contains("0001")); // the first gift, under the app's code
        run(phone, "back");
        assertTrue(phone.screen(), phone.screen().contains("Preview: \u2606Gift\u2606")); // the list labels the gift
        Ui.tapRow(phone, "BOBG");

        run(phone, "tap btnSticker", "tap Clipboard");
        assertTrue(phone.screen(), phone.screen().contains("Upgrade"));
    }
}
