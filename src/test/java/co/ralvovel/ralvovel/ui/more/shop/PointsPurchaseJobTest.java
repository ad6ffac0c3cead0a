package co.ralvovel.ralvovel.ui.more.shop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import app.cache.ContactCache;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buying points in the shop goes through billing, which answers unpaid: the user is told and no points are granted. */
@RunWith(RobolectricTestRunner.class)
public class PointsPurchaseJobTest {

    @Test
    public void paidPointsAreRefusedByBillingAndNothingIsGranted() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Po", "po15", "secret12");
        String points = backend.userField("po15", "points");
        phone.act("tap More");
        phone.act("tap btnShop");
        phone.act("fling shopList");
        View row = (View) phone.find("Paid: Increase your Points by 1000.").getParent();
        assertEquals("Cost: $1.99", ((TextView) row.findViewById(R.id.txtCost)).getText().toString());
        int shown = ContactCache.getInstance().getCurrentContact().point;
        row.findViewById(R.id.btnBuy).performClick();
        phone.waitNetwork(1);

        assertEquals("Payment unsupported", ShadowToast.getTextOfLatestToast());
        assertEquals(points, backend.userField("po15", "points"));
        assertEquals(shown, ContactCache.getInstance().getCurrentContact().point);
    }
}
