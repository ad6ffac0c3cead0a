/*
 * Shows stickers in a flexbox grid filled by a StickersAdapter, passing the constructor's click
 * listener to that adapter for item taps. It registers with no hub, so its contents are set only
 * when the view is created.
 */
package co.ralvovel.ralvovel.ui.conversation.stickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.stickers.StickersAdapter;

import co.ralvovel.ralvovel.R;

import com.google.android.flexbox.FlexboxLayoutManager;

public class FragmentConvoStickers extends Fragment {
    private RecyclerView stickerList;
    /**
     * Null when the fragment is built through the no-argument constructor, as the system does when
     * recreating it.
     */
    private View.OnClickListener clickListener;

    @Keep
    public FragmentConvoStickers() { }

    public FragmentConvoStickers(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_convo_sticker_sticker, container, false);

        // Uses the same direction, wrap and justify values as the gifts grid.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(getActivity());
        manager.setFlexDirection(0);
        manager.setFlexWrap(1);
        manager.setJustifyContent(2);

        stickerList = (RecyclerView) view.findViewById(R.id.stickerList);
        stickerList.setLayoutManager(manager);
        stickerList.setAdapter(new StickersAdapter(clickListener));

        return view;
    }
}
