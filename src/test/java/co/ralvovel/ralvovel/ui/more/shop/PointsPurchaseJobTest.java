package co.ralvovel.ralvovel.ui.more.shop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying points in the shop goes through billing, which answers unpaid: the user is told and no points are granted;
 * a purchase left queued is replayed at the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsPurchaseJobTest {

    @Test
    public void paidPointsAreRefusedByBillingAndAQueuedPurchaseIsReplayed() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Po", "po15", "secret12");
        String points = backend.userField("po15", "points");
        phone.act("tap More");
        phone.act("tap btnShop");
        phone.waitNetwork(1); // the shop's items load
        RecyclerView list = phone.top().findViewById(R.id.shopList);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // the person scrolls down to the paid item, the last
        phone.settle();
        View row = (View) phone.find("Paid: Increase your Points by 1000.").getParent();
        assertEquals("Cost: $1.99", ((TextView) row.findViewById(R.id.txtCost)).getText().toString());
        int shown = ContactCache.getInstance().getCurrentContact().point;
        row.findViewById(R.id.btnBuy).performClick();
        phone.waitNetwork(1);

        assertEquals("Payment unsupported", ShadowToast.getTextOfLatestToast());
        assertEquals(points, backend.userField("po15", "points"));
        assertEquals(shown, ContactCache.getInstance().getCurrentContact().point);

        // A purchase that billing took in an earlier session while the server did not answer stays
        // queued (set here by the test alone) and is sent again at the next sync.
        UserPrefs.getInstance().setQueuedRESTDict(new JSONObject().put("shop_buysell1000",
                new JSONObject().put("id", "1000").put("count", 2).put("isSelling", "0")));
        phone.act("back");
        phone.act("back");
        phone.act("tap Social");
        Ui.pullToRefresh(phone);
        assertEquals(String.valueOf(Integer.parseInt(points) + 2000), backend.userField("po15", "points"));
        assertEquals(Integer.parseInt(points) + 2000, ContactCache.getInstance().getCurrentContact().point);
        assertEquals(0, UserPrefs.getInstance().getQueuedRESTDict().length());
    }
}
