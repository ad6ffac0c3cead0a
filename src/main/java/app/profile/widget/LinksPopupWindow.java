/*
 * Wraps the given content view, fills its linksList RecyclerView with a LinksAdapter in a vertical
 * list, and gives the window a rounded background. A tap on a row first dismisses the popup, then
 * passes the row view, whose tag is its position, to the caller's listener.
 */
package app.profile.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

/**
 * Popup window showing a list of social links to pick from.
 */
public class LinksPopupWindow extends PopupWindow {

    private View.OnClickListener listener;

    public LinksPopupWindow(View view, View.OnClickListener listener) {
        // The window is created with zero size and focusable false, then both dimensions switch to
        // WRAP_CONTENT so it sizes to the list.
        super(view, 0, 0, false);

        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.listener = listener;

        final RecyclerView linksView = (RecyclerView) view.findViewById(R.id.linksList);
        linksView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        final LinksAdapter linksAdapter = new LinksAdapter(v -> onLinkClicked(v));
        linksView.setAdapter(linksAdapter);

        Drawable drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.bg_dialog_rounded);
        this.setBackgroundDrawable(drawable);

        this.setOutsideTouchable(true);
    }

    private void onLinkClicked(View v) {
        this.dismiss();
        listener.onClick(v);
    }
}
