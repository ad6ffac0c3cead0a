package co.ralvovel.ralvovel.ui.more;

import device.Phone;
import device.TestApp;

/** For the More tab's job tests: a new user on the More tab, and a tap on a view of the front screen by id. */
public final class MoreJob {
    private MoreJob() {
    }

    public static Phone openMore(String username) throws Exception {
        TestApp.startBackend();
        Phone phone = TestApp.registerNewUser(username, username, "secret12");
        phone.act("tap More");
        return phone;
    }

    /** Taps a view the phone's screen may have scrolled away. */
    public static void tap(Phone phone, int id) {
        phone.top().findViewById(id).performClick();
        phone.settle();
        phone.waitNetwork(1);
    }
}
