/*
 * A focusable popup wrapping the given content view. Its reactList gets centred, wrapping rows of
 * ReactAdapter icons. Each icon tap closes the popup and then passes the icon view on.
 */
package popup;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import reactions.ReactAdapter;

/**
 * Drop-down with the reaction icons of fragment_convo_react. A tap passes the icon to the listener
 * and closes the popup.
 */
public class ReactionPopup extends android.widget.PopupWindow {
    public ReactionPopup(View contentView, View.OnClickListener listener) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(contentView.getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        RecyclerView list = contentView.findViewById(R.id.reactList);
        list.setLayoutManager(layoutManager);
        // Dismissing first means the listener runs with the popup already closed; the view it
        // receives carries the icon's index as its tag.
        list.setAdapter(new ReactAdapter(v -> {
            dismiss();
            if (listener != null) listener.onClick(v);
        }));
        // A touch outside the popup also dismisses it.
        setOutsideTouchable(true);
    }
}
