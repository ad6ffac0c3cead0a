/*
 * Shows gifts in a flexbox grid filled by a GiftsAdapter, with a button that opens the shop at its
 * gifts category. Item taps go to the click listener passed to the constructor. While its view
 * exists the fragment is ListenerHub's reset listener, and each reset asks the adapter to refresh
 * on the UI thread.
 */
package co.ralvovel.ralvovel.ui.conversation.stickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ListenerHub;
import app.ui.stickers.GiftsAdapter;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.shop.ShopActivity;

import com.google.android.flexbox.FlexboxLayoutManager;

public class FragmentConvoGifts extends Fragment implements ListenerHub.ResetListener {
    private RecyclerView giftList;
    /**
     * Null when the fragment is built through the no-argument constructor, as the system does when
     * recreating it.
     */
    private View.OnClickListener clickListener;

    @Keep
    public FragmentConvoGifts() { }

    public FragmentConvoGifts(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Relies on onCreateView having set a GiftsAdapter on giftList.
     */
    private void refreshAdapter() {
        ((GiftsAdapter)giftList.getAdapter()).refresh();
    }

    private void openShop(View v) {
        startActivity(ShopActivity.createIntent(getActivity(), ShopActivity.Category.Gifts));
    }

    @Override
    public void reset() {
        // giftList is set only in onCreateView, so a reset arriving before the view exists is
        // ignored.
        if(getActivity() != null && giftList != null){
            getActivity().runOnUiThread(()-> refreshAdapter());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_convo_sticker_gifts, container, false);

        FlexboxLayoutManager manager = new FlexboxLayoutManager(getActivity());
        manager.setFlexDirection(0);
        manager.setFlexWrap(1);
        manager.setJustifyContent(2);

        giftList = (RecyclerView) view.findViewById(R.id.giftList);
        giftList.setLayoutManager(manager);
        giftList.setAdapter(new GiftsAdapter(clickListener));

        view.findViewById(R.id.btnShop).setOnClickListener(v->openShop(v));

        // Undone in onDestroyView, so resets stop once the view is destroyed.
        ListenerHub.setResetListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        ListenerHub.setResetListener(null);
        super.onDestroyView();
    }
}
