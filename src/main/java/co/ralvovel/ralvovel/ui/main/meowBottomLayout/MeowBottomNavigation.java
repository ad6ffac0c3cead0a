/*
 * Builds a horizontal tab bar one cell at a time. addItem keeps three parallel lists, items, cells
 * and badges, whose index i refers to the same tab, and both badge and selection lookups rely on
 * that pairing. A tap on a cell first marks it selected through selectItem, then reports its
 * NavItem to the listener set with setOnClickMenuListener. selectItem called from code only marks,
 * without reporting.
 */
package co.ralvovel.ralvovel.ui.main.meowBottomLayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bottom tab bar (small replacement for the MeowBottomNavigation library, which no registry
 * serves): one cell per NavItem with its icon, title and a badge dot. A tap selects the cell and
 * reports the item; selectItem only marks the cell.
 */
public class MeowBottomNavigation extends LinearLayout {
    public static class NavItem {
        private final int id;
        private final int icon;
        private final String title;

        public NavItem(int id, int icon, String title) {
            this.id = id;
            this.icon = icon;
            this.title = title;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Parallel to cells and badges: entry i of each list belongs to the same tab, which holds
     * because addItem appends to all three together.
     */
    private final List<NavItem> items = new ArrayList<>();
    private final List<TextView> cells = new ArrayList<>();
    private final List<TextView> badges = new ArrayList<>();
    private Function1<NavItem, Unit> clickListener;

    public MeowBottomNavigation(Context context) {
        this(context, null);
    }

    public MeowBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(NavItem item) {
        FrameLayout frame = new FrameLayout(getContext());
        TextView cell = new TextView(getContext());
        cell.setText(item.title);
        cell.setGravity(Gravity.CENTER);
        cell.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        cell.setOnClickListener(v -> onCellClicked(item));
        frame.addView(cell, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView badge = new TextView(getContext());
        badge.setText("\u25CF");
        badge.setTextColor(Color.RED);
        badge.setVisibility(GONE);
        // The badge is a red dot laid over the top-end corner of the same frame, hidden until
        // setBadgeVisible shows it.
        frame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Width 0 with weight 1 gives every tab an equal share, e.g. four tabs each take a quarter
        // of the bar.
        addView(frame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        items.add(item);
        cells.add(cell);
        badges.add(badge);
    }

    private void onCellClicked(NavItem item) {
        // Selection happens before the listener runs, so the listener already sees the tapped cell
        // marked.
        selectItem(item.id, true);
        if (clickListener != null) clickListener.invoke(item);
    }

    private int indexOf(int id) {
        // Returns the first tab with the id, or -1, so setBadgeVisible ignores an unknown id.
        for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return i;
        return -1;
    }

    public void setBadgeVisible(int id, boolean visible) {
        int i = indexOf(id);
        if (i >= 0) badges.get(i).setVisibility(visible ? VISIBLE : GONE);
    }

    public void selectItem(int id, boolean animate) {
        for (int i = 0; i < cells.size(); i++) {
            // Every tab whose id matches is selected at full opacity and the rest drop to half; an
            // id matching no tab dims all of them.
            boolean selected = items.get(i).id == id;
            cells.get(i).setSelected(selected);
            cells.get(i).setAlpha(selected ? 1f : 0.5f);
        }
    }

    public void setOnClickMenuListener(Function1<NavItem, Unit> listener) {
        this.clickListener = listener;
    }
}
