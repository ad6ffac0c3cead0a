package co.ralvovel.ralvovel.ui.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import co.ralvovel.ralvovel.ui.FragmentRefresherBase;
import device.Phone;

/** What a finger does on the phone that its stand-in has no action for: list rows, pull-down, drop-downs. */
final class Ui {
    private Ui() {
    }

    /** Taps the row of a list (also a menu's) that shows this text. */
    static void tapRow(Phone phone, String text) {
        View v = phone.find(text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        phone.settle();
        phone.waitNetwork(1);
    }

    /** Pulls the shown list down: its refresher runs. */
    static void pullToRefresh(Phone phone) {
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments())
            if (f instanceof FragmentRefresherBase && f.isVisible()) ((FragmentRefresherBase) f).onRefresh();
        phone.waitNetwork(2);
    }

    /** Taps a button of the drop-down window shown last (a PopupWindow). */
    static void tapInPopup(Phone phone, int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View found = null;
        for (View root : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
            if (root.findViewById(id) != null && root.isShown()) found = root.findViewById(id);
        if (found == null) throw new IllegalArgumentException("no drop-down shows that button");
        found.performClick();
        phone.settle();
        phone.waitNetwork(1);
    }
}
