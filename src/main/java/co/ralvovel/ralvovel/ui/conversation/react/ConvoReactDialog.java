/*
 * Shows a dialog of reaction choices laid out as rows that wrap and are centred. The click
 * listener handed to the constructor is passed on to the ReactAdapter that fills the list, so a
 * tap on a reaction is handled by the caller's code. The view is built fresh in onCreateView each
 * time, with a new adapter carrying the stored listener.
 */
package co.ralvovel.ralvovel.ui.conversation.react;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import reactions.ReactAdapter;

public class ConvoReactDialog extends DialogFragment {
    private View.OnClickListener clickListener;
    private RecyclerView recyclerView;

    /**
     * Used when the framework recreates the fragment itself; an instance made this way holds a
     * null listener, and that null is what the adapter receives.
     */
    @Keep
    public ConvoReactDialog() {}

    /**
     * Constructor for callers; the listener is kept in a field and only used once onCreateView
     * builds the adapter.
     */
    public ConvoReactDialog(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, and with it the listener, across configuration changes.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_convo_react, container, false);

        // Flexbox places items left to right, wraps them onto new rows when a row is full, and
        // centres each row.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.CENTER);


        recyclerView = view.findViewById(R.id.reactList);
        recyclerView.setLayoutManager(layoutManager);
        // Each call makes a new adapter, so the list always uses the listener currently held in
        // the field.
        recyclerView.setAdapter(new ReactAdapter(clickListener));

        return view;
    }
}
