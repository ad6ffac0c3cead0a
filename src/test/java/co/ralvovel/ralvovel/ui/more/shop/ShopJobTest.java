package co.ralvovel.ralvovel.ui.more.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shop: gifts bought and sold with the points the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
    private static Backend backend;

    @BeforeClass
    public static void backend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void giftsAreBoughtWithTheServersPointsThenSold() throws Exception {
        Phone phone = TestApp.registerNewUser("Lu", "lu15", "secret12");
        phone.act("tap More");
        phone.act("tap btnShop");
        phone.act("tap shopGifts");
        phone.act("tap btnBuy");
        phone.act("tap plus");
        phone.act("tap Buy");
        phone.waitNetwork(1);
        assertEquals("Transaction Complete", ShadowToast.getTextOfLatestToast());
        assertEquals("0", backend.userField("lu15", "points"));
        assertEquals("2", ((TextView) phone.find("txtHasCount")).getText().toString());

        assertEquals("Points: 0", ((TextView) phone.find("shopPoints")).getText().toString());
        assertFalse(phone.find("btnBuy").isEnabled());

        phone.act("tap Sell");
        phone.act("tap btnBuy");
        phone.act("tap Sell");
        phone.waitNetwork(1);
        assertEquals("{gift_rose=1}", backend.userField("lu15", "items"));
        assertEquals("3", backend.userField("lu15", "points"));
    }
}
