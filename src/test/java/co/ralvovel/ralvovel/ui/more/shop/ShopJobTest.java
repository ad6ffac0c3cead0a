/*
 * Drives the shop through the phone harness against the backend, using the server's points field
 * as the measure. A new account starts at 100, and a direct shop_buysell call adds paid points.
 * The test then buys two gifts and an ability, checks that a dearer ability's buy button is
 * disabled, and sells one gift. Every server check follows waitNetwork, so the request has been
 * answered before the field is read.
 */
package co.ralvovel.ralvovel.ui.more.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.settings.UserPrefs;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shop: gifts and an ability bought with the points the server keeps, one beyond them refused, a gift sold. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobTest {
    private static Backend backend;

    @BeforeClass
    public static void backend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void giftsAndAnAbilityAreBoughtWithTheServersPointsThenAGiftSold() throws Exception {
        Phone phone = TestApp.registerNewUser("Lu", "lu15", "secret12");
        assertEquals("100", backend.userField("lu15", "points")); // a new account's, as the app shows it
        // The direct call with id 1000 and count 1 adds 1000 points without billing, taking 100 to
        // 1100.
        TestApp.call("lu15", UserPrefs.getInstance().getToken(), "shop_buysell", "id", "1000", "count", "1", "isSelling", "0"); // paid, by the test alone
        phone.act("tap More");
        phone.act("tap btnShop");
        phone.act("tap shopGifts");
        phone.act("tap btnBuy");
        phone.act("tap plus");
        phone.act("tap Buy");
        phone.waitNetwork(1);
        assertEquals("Transaction Complete", ShadowToast.getTextOfLatestToast());
        // Plus raised the count to two, and two gifts at 5 each cost 10: 1100 - 10 = 1090.
        assertEquals("1090", backend.userField("lu15", "points")); // two gifts at 5
        assertEquals("2", ((TextView) phone.find("txtHasCount")).getText().toString());

        phone.act("tap shopAbility");
        phone.act("tap btnBuy"); // the question limit, at 1000
        phone.act("tap Ok");
        phone.waitNetwork(1);
        // 1090 - 1000 = 90, and the shop header shows the same figure.
        assertEquals("90", backend.userField("lu15", "points"));
        assertEquals("Points: 90", ((TextView) phone.find("shopPoints")).getText().toString());
        phone.act("fling shopList");
        View mixer = (View) phone.find("Ability: Remove one unanswered Mixer reply (increases %).").getParent();
        // With 90 points, an ability priced at 100 cannot be bought, so its button is disabled.
        assertFalse(mixer.findViewById(R.id.btnBuy).isEnabled()); // 100: beyond her points

        // Selling one gift raises the points from 90 to 93. The items field must still list 0001=1
        // and 0200=1.
        phone.act("tap Sell");
        phone.act("tap btnBuy");
        phone.act("tap Sell");
        phone.waitNetwork(1);
        String items = backend.userField("lu15", "items");
        assertTrue(items, items.contains("0001=1") && items.contains("0200=1"));
        assertEquals("93", backend.userField("lu15", "points"));
    }
}
