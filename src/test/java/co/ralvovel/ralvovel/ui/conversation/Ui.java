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
public final class Ui {
    private Ui() {
    }

    /** Taps the row of a list (also a menu's) that shows this text. */
    public static void tapRow(Phone phone, String text) {
        View v = phone.find(text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        phone.settle();
        phone.waitNetwork(1);
    }

    /** Long-presses the row of a list that shows this text: the list's context menu for that row. */
    public static void longPressRow(Phone phone, String text) {
        View v = phone.find(text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        ((AdapterView<?>) v.getParent()).showContextMenuForChild(v);
        phone.settle();
    }

    /** Pulls the shown list down: its refresher runs. */
    public static void pullToRefresh(Phone phone) {
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments())
            if (f instanceof FragmentRefresherBase && f.isVisible()) ((FragmentRefresherBase) f).onRefresh();
        phone.waitNetwork(2);
    }

    /** Taps the entry of a drop-down list (an AndroidX popup menu) that shows this text. */
    public static void tapInPopupList(Phone phone, String text) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            View v = find(root, text);
            if (v == null) continue;
            while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            phone.settle();
            return;
        }
        throw new IllegalArgumentException("no drop-down shows '" + text + "'");
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps a button of the drop-down window shown last (a PopupWindow). */
    public static void tapInPopup(Phone phone, int id) {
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
