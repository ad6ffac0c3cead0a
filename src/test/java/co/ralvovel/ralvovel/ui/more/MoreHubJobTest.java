/*
 * Opens the More tab for a new user and taps its buttons in turn. Four of them must open the named
 * screens, and feedback must leave the app with a mail intent to a fixed address. The trash button
 * must show a notice.
 */
package co.ralvovel.ralvovel.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import co.ralvovel.ralvovel.R;
import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab opens its screens: news, profile, shop, the feedback mail; the trash can is announced for the next update. */
@RunWith(RobolectricTestRunner.class)
public class MoreHubJobTest {

    /**
     * Returns the simple class name of the screen that a button opens. It then finishes that
     * screen and settles, so the next tap lands on the More tab again.
     */
    private static String opened(Phone phone, int button) {
        MoreJob.tap(phone, button);
        String name = phone.top().getClass().getSimpleName();
        phone.top().finish();
        phone.settle();
        return name;
    }

    @Test
    public void moreTabOpensItsScreens() throws Exception {
        Phone phone = MoreJob.openMore("hub15");
        assertEquals("WebViewActivity", opened(phone, R.id.btnNews));
        assertEquals("ProfileActivity", opened(phone, R.id.btnProfile));
        assertEquals("ShopActivity", opened(phone, R.id.btnShop));
        assertEquals("SettingAccountActivity", opened(phone, R.id.btnAccount));

        MoreJob.tap(phone, R.id.btnfeedback);
        // The mail intent is carried inside the intent that left the app, under EXTRA_INTENT.
        Intent mail = phone.leftApp.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Android Feedback v"));

        MoreJob.tap(phone, R.id.btnTrash);
        assertTrue(phone.find("Coming next update").isShown());
    }
}
