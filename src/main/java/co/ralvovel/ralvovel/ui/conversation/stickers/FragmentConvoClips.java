/*
 * Shows saved clips in three horizontal lists, one each for text, image and audio clips, and lets
 * the user edit or delete them through a menu. Each list gets its own ClipsAdapter built with the
 * shared click listener and this fragment, which implements the menu item handler and the
 * edit-submit listener. Menu actions read and change clips through ConversationCache, and edits go
 * through a SocialEditDialog whose result returns in onSubmit. While its view exists the fragment
 * is ListenerHub's sync listener, and each sync rebuilds all three lists on the UI thread.
 */
package co.ralvovel.ralvovel.ui.conversation.stickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ConversationCache;
import app.cache.ListenerHub;
import app.cache.UiUtils;
import app.data.Clip;
import app.model.MessageKind;
import app.ui.stickers.ClipsAdapter;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialEditDialog;

public class FragmentConvoClips  extends Fragment implements SocialEditDialog.EditSubmitListener, MenuItem.OnMenuItemClickListener, ListenerHub.SyncListener {
    /**
     * Comes from the one-argument constructor; when the fragment is built through the no-argument
     * constructor, as the system does when recreating it, this stays null and null is handed to
     * the adapters.
     */
    private View.OnClickListener clickListener;
    private RecyclerView textRecycler;
    private RecyclerView photoRecycler;
    private RecyclerView audioRecycler;

    @Keep
    public FragmentConvoClips() { }

    public FragmentConvoClips(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Works only while the fragment has a view, because it reads getView; sync checks for that
     * before calling it.
     */
    private void refreshLists() {
        setupLists(getView());
    }

    /**
     * Creates new adapters instead of notifying the existing ones, so each refresh rebuilds every
     * list from the current data.
     */
    private void setupLists(View view){
        textRecycler = (RecyclerView) view.findViewById(R.id.textList);
        textRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        textRecycler.setAdapter(new ClipsAdapter(clickListener, MessageKind.Text,this));

        photoRecycler = (RecyclerView) view.findViewById(R.id.photoList);
        photoRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.setAdapter(new ClipsAdapter(clickListener, MessageKind.Image,this));

        audioRecycler = (RecyclerView) view.findViewById(R.id.audioList);
        audioRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        audioRecycler.setAdapter(new ClipsAdapter(clickListener, MessageKind.Audio,this));
    }

    protected void showEditDialog(Clip clip){

        SocialEditDialog newFragment = new SocialEditDialog();
        Bundle b=new Bundle();
        // The clip id travels as a string under "pid" and is parsed back to an int in onSubmit.
        b.putString("pid", String.valueOf(clip.id));
        b.putString("text", clip.text);
        b.putInt("type", clip.mediaType.ordinal());
        b.putInt("maxLength",getResources().getInteger(R.integer.maxConvoInputLength));
        newFragment.setArguments(b);
        // Not cancelable, so back or a tap outside does not close the edit dialog.
        newFragment.setCancelable(false);
        newFragment.setListener(this);
        newFragment.show(getActivity().getSupportFragmentManager(), "Social Edit");
    }

    @Override
    public void sync() {
        // sync may arrive off the UI thread; the view is checked again inside the posted runnable
        // because it can be destroyed between posting and running.
        if(getActivity() != null && getView()!=null){
            getActivity().runOnUiThread(()-> { if(getView()!=null) refreshLists(); });
        }
    }

    @Override
    public void onSubmit(String clipId, String text) {
        // clipId is the "pid" string set in showEditDialog; Integer.parseInt throws
        // NumberFormatException if it is not a number, and a clip no longer in the cache is
        // skipped without a toast.
        Clip clip = ConversationCache.getInstance().get(Integer.parseInt(clipId));
        if(clip != null){
            clip.text = text;
            ConversationCache.getInstance().update(clip);
            UiUtils.showToast(getActivity(),"Updated", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_convo_sticker_clips, container, false);
        setupLists(view);
        // Cleared again in onDestroyView, so the hub does not call back into this fragment once
        // its view is gone.
        ListenerHub.setSyncListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        ListenerHub.setSyncListener(null);
        super.onDestroyView();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu item's group id carries the clip id, and its title picks the action, so only
        // the exact titles "Edit" and "Delete" do anything.
        int clipId = item.getGroupId();
        Clip clip = ConversationCache.getInstance().get(clipId);
        // Returns true even when the clip is missing, so the click counts as handled.
        if(clip==null)return true;
        String title = item.getTitle().toString();
        switch (title) {
            case "Edit":
                showEditDialog(clip);
                break;
            case "Delete":
                ConversationCache.getInstance().remove(clipId);
                UiUtils.showToast(getActivity(),"Deleted", 0);
        }
        return true;
    }
}
