/*
 * Provides a popup window with five buttons, built on a view the caller has already inflated. Each
 * button forwards to the matching ActionListener method, if a listener is set, and then dismisses
 * the popup. The favorite button's label arrives as text, while the last button's label comes from
 * a string resource id. The window sizes itself to its content, takes focus, raises itself by 5
 * dp, uses a rounded background and closes on outside touches.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;

import app.cache.MediaCache2;

public class MoreMenuPopup extends PopupWindow
{
    /**
     * One callback per button; the host screen implements these, for example the socialize
     * conversation screen handles onLast by reporting.
     */
    public interface ActionListener
    {
        void onSearch();
        void onViewMedia();
        void onFavorite();
        void onLast();
        void onReport();
    }

    /**
     * May be null, in which case each click handler only dismisses the popup.
     */
    private ActionListener listener;

    public MoreMenuPopup(View inflatedView, String favoriteMenuTitle, int lastMenuRes,
                         ActionListener menuListener)
    {
        // Focusable is true so the popup takes focus; the zero sizes are replaced just below by
        // wrap-content.
        super(inflatedView, 0, 0, true);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // 5 dp converted to pixels for the device's screen density.
        setElevation(MediaCache2.dpToPx(inflatedView.getResources(), 5));

        listener = menuListener;

        /* Set event listeners */
        inflatedView.findViewById(R.id.btnSearch)
                    .setOnClickListener(v -> onSearchClicked(v));
        inflatedView.findViewById(R.id.btnViewMedia)
                    .setOnClickListener(v -> onViewMediaClicked(v));

        Button btnFav = inflatedView.findViewById(R.id.btnFav);
        btnFav.setText(favoriteMenuTitle);
        btnFav.setOnClickListener(v -> onFavClicked(v));
        inflatedView.findViewById(R.id.btnReport)
                    .setOnClickListener(v -> onReportClicked(v));

        Button btnLast = inflatedView.findViewById(R.id.btnLast);
        btnLast.setText(lastMenuRes);
        btnLast.setOnClickListener(v -> onLastClicked(v));

        // A background is set alongside outside-touchable, so touches outside the popup dismiss
        // it.
        setBackgroundDrawable(ContextCompat.getDrawable(inflatedView.getContext(), R.drawable.bg_dialog_rounded));

        setOutsideTouchable(true);
    }

    /**
     * Forwards to the listener first, then dismisses, so the popup closes even when no listener is
     * set.
     */
    private void onSearchClicked(View v)
    {
        if(listener != null) listener.onSearch();
        dismiss();
    }

    private void onViewMediaClicked(View v)
    {
        if(listener != null) listener.onViewMedia();
        dismiss();
    }

    private void onFavClicked(View v)
    {
        if(listener != null) listener.onFavorite();
        dismiss();
    }

    private void onReportClicked(View v)
    {
        if(listener != null) listener.onReport();
        dismiss();
    }

    private void onLastClicked(View v)
    {
        if(listener != null) listener.onLast();
        dismiss();
    }
}
