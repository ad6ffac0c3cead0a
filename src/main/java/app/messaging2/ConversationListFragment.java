/*
 * Base for screens that list conversations; subclasses supply search, cancel-search and favorites
 * toggling. onCreateView inflates the list, swipe-refresh and search button. The button opens a
 * popup menu, built lazily, whose picks go to onOptionsItemSelected. Long-pressing a row builds a
 * context menu whose labels depend on header mode, favorites mode and the conversation's state,
 * and records the affected usernames in selectedIds. onContextItemSelected then matches the chosen
 * label and updates ConversationStore or sends a server delete request. A static key records which
 * screen built the last menu, so other instances ignore its clicks.
 */
package app.messaging2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.cache.UiUtils;
import app.data.Conversation;
import app.model.ReadState;
import app.network.DeleteQuestionRequest;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.FragmentRefresherBase;
import co.ralvovel.ralvovel.ui.questions.SearchDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public abstract class ConversationListFragment extends FragmentRefresherBase {
    protected ListView messageList;
    protected FloatingActionButton searchFab;
    protected TextView emptyView;
    /**
     * In header mode, picks sent conversations with Edit and Delete/Remove items when true, or
     * pulled conversations otherwise.
     */
    protected boolean favoritesMode = false;
    /**
     * When true the adapter is a HeaderViewListAdapter with one header row, so context-menu
     * positions are one past the wrapped BaseListAdapter's positions.
     */
    protected boolean headerMode = false;
    /**
     * Usernames targeted by the latest context menu, cleared on each menu build and trimmed after
     * removals; created in onCreateView.
     */
    protected ArrayList<String> selectedIds;

    /**
     * Built on the first button click and reused afterwards.
     */
    private PopupMenu popupMenu;
    protected abstract void cancelSearch();
    protected abstract void search(String text);
    protected abstract void toggleFavorites();
    protected String currentKey; // identifies the screen showing this list

    private void tintDrawable(Drawable d) {
        if (d != null) {
            // mutate() gives this drawable its own state so the color filter does not carry over
            // to other drawables loaded from the same resource.
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkTextColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void setupPopupMenu() {
        popupMenu = new PopupMenu(getActivity(), searchFab, Gravity.TOP | Gravity.END);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        // Optional icons can only be turned on through MenuBuilder; any other Menu type keeps its
        // default and shows no icons.
        if (popupMenu.getMenu() instanceof MenuBuilder) {
            MenuBuilder menu = (MenuBuilder) popupMenu.getMenu();
            menu.setOptionalIconsVisible(true);
        }
        menuInflater.inflate(R.menu.menu_messaging_search, popupMenu.getMenu());
        tintDrawable(popupMenu.getMenu().findItem(R.id.menu_search).getIcon());
        tintDrawable(popupMenu.getMenu().findItem(R.id.menu_fav).getIcon());
        tintDrawable(popupMenu.getMenu().findItem(R.id.menu_cancel).getIcon());
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }

    /**
     * The tag records the favorites state on the button itself; onSearchFabClick reads it to show
     * the cancel item only when it is "1".
     */
    protected void setFavoriteIcon(boolean isFav) {
        ColorStateList tint;
        if (isFav) {
            searchFab.setTag("1");
            tint = ContextCompat.getColorStateList(getActivity(), R.color.pink);
        } else {
            searchFab.setTag("0");
            tint = ContextCompat.getColorStateList(getActivity(), R.color.colorAccent);
        }
        searchFab.setImageTintList(tint);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_search:
                SearchDialog searchDialog = new SearchDialog();
                // The search runs only once the dialog hands back text, wrapped in a progress
                // dialog.
                searchDialog.setCallback((text) -> runSearchWithProgress(text));
                searchDialog.show(getActivity().getSupportFragmentManager(), "Search");
                return true;
            case R.id.menu_fav:
                toggleFavorites();
                return true;
            case R.id.menu_cancel:
                cancelSearch();
                return true;
        }

        // Ids not handled here fall through to the base handling.
        return super.onOptionsItemSelected(item);
    }

    // Key of the screen that last built the context menu.
    private static String lastMenuKey;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the conversation list gets items; other views registered for context menus get an
        // empty menu.
        if (v.getId() == R.id.AllMessagesList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The previous selection is dropped so the menu acts only on the pressed row's
            // conversations.
            selectedIds.clear();
            // Get the user selected item to display context menu on
            ListView lv = (ListView) v;
            final String [] menuItems;
            BaseListAdapter rootAdapter;
            if (headerMode) {
                // Position 0 is the header row and shows no menu; for example info.position 3 maps
                // to adapter item 2.
                if ((info.position -1) < 0)
                    return;
                HeaderViewListAdapter hlva = (HeaderViewListAdapter) lv.getAdapter();
                rootAdapter = (BaseListAdapter) hlva.getWrappedAdapter();
                Conversation selConvo = rootAdapter.getItem(info.position - 1);
                // The row's username is cut after its colon, and every conversation with that user
                // is fetched; the whole group becomes the selection.
                String username = ChatText.sliceAfterColon(selConvo.username);
                ArrayList<Conversation> conversations;
                if (favoritesMode) {
                    conversations = ConversationStore.getInstance().getSentConversations(username);
                    // A single conversation gets per-conversation toggles; a group of several only
                    // gets actions applied to the whole selection.
                    if (conversations.size() == 1) {
                        // singleton menu items
                        menuItems = new String[4];
                        menuItems[0] = "Edit";
                        // The favorites label follows the conversation's deleted flag: false
                        // offers to add, true offers to remove.
                        menuItems[1] = (!conversations.get(0).deleted) ? "Add to Favorites ★": "Remove from Favorites";
                        menuItems[2] = (conversations.get(0).status != ReadState.Unread) ? "Mark Unread" : "Mark Read";
                        menuItems[3] = "Delete/Remove";
                    }
                    else {
                        // multi menu items
                        menuItems = new String[2];
                        menuItems[0] = "Edit";
                        menuItems[1] = "Delete/Remove";
                    }
                } else {
                    conversations = ConversationStore.getInstance().getPulledConversations(username);
                    if (conversations.size() == 1) {
                        // singleton items
                        menuItems = new String[3];
                        menuItems[0] = (!conversations.get(0).deleted) ? "Add to Favorites ★" : "Remove from Favorites";
                        menuItems[1] = (conversations.get(0).status != ReadState.Unread) ? "Mark Unread" : "Mark Read";
                        menuItems[2] = "Delete";
                    }
                    else {
                        // multi menu items
                        menuItems = new String[1];
                        menuItems[0] = "Delete";
                    }
                }
                for (Conversation selectedRecipient : conversations) {
                    selectedIds.add(selectedRecipient.username);
                }
            } else {
                rootAdapter = (BaseListAdapter) lv.getAdapter();
                Conversation selectedConvo = rootAdapter.getItem(info.position);
                String readStatusText = (selectedConvo.status != ReadState.Unread) ? "Mark Unread" : "Mark Read";
                String starText = (!selectedConvo.deleted) ? "Add to Favorites ★": "Remove from Favorites";
                selectedIds.add(selectedConvo.username);
                menuItems = new String[3];
                menuItems[0] = starText;
                menuItems[1] = readStatusText;
                menuItems[2] = "Delete";
            }
            // For example one id gives "1 conversation selected" and three give "3 conversations
            // selected".
            SpannableString titleText = new SpannableString(selectedIds.size() + ((selectedIds.size() > 1) ? " conversations selected" : " conversation selected"));
            titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.lightTextColor)), 0, titleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            menu.setHeaderTitle(titleText);
            for (int i = 0; i < menuItems.length; i++) {
                // The group id is the list's view id and the item id and order are the array
                // index. onContextItemSelected checks the group and then matches the title string,
                // so these labels must equal its case strings.
                menu.add(v.getId(), i, i, menuItems[i]);
            }
            // Stamped so that only the screen that built this menu acts on its selection; the
            // field is static and shared by all instances.
            lastMenuKey = currentKey;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Clicks from another group, or from a menu built by another screen, go to the base
        // handler.
        if (item.getGroupId() != R.id.AllMessagesList || !lastMenuKey.equals(currentKey)) {
            return super.onContextItemSelected(item);
        }

        // An empty selection, for example after a removal trimmed it, leaves nothing to act on.
        if (selectedIds.size() == 0)
            return super.onContextItemSelected(item);

        // Context menu options act on the first selected id.
        String menuItem = item.getTitle().toString();
        // Each toggle looks up the conversation by the first selected id and updates
        // ConversationStore under that conversation's username.
        switch (menuItem) {
            case "Add to Favorites ★":
                Conversation selectedConvo = ConversationStore.getInstance().getConversation(selectedIds.get(0));
                ConversationStore.getInstance().setStarred(selectedConvo.username, true);
                UiUtils.showToast(app.core.AppContext.context, "Added to Favorites ★", Toast.LENGTH_SHORT);
                // Adding a favorite also calls onResume; the other toggles only show a toast.
                onResume();
                return true;
            case "Remove from Favorites":
                selectedConvo = ConversationStore.getInstance().getConversation(selectedIds.get(0));
                ConversationStore.getInstance().setStarred(selectedConvo.username, false);
                UiUtils.showToast(app.core.AppContext.context, "Removed from Favorites", Toast.LENGTH_SHORT);
                return true;
            case "Mark Read":
                selectedConvo = ConversationStore.getInstance().getConversation(selectedIds.get(0));
                ConversationStore.getInstance().setReadState(selectedConvo.username, ReadState.Read);
                UiUtils.showToast(app.core.AppContext.context, "Updated", Toast.LENGTH_SHORT);
                return true;
            case "Mark Unread":
                selectedConvo = ConversationStore.getInstance().getConversation(selectedIds.get(0));
                ConversationStore.getInstance().setReadState(selectedConvo.username, ReadState.Unread);
                UiUtils.showToast(app.core.AppContext.context, "Updated", Toast.LENGTH_SHORT);
                return true;
            case "Delete/Remove":
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog ald = builder.create();
                ald.setTitle("Remove question");
                ald.setMessage("This question will be removed from server (If someone already received this question, they can still respond).");
                // The neutral button removes the question on the server and also deletes it
                // locally; the positive button removes it on the server only.
                ald.setButton(DialogInterface.BUTTON_NEUTRAL, "Remove & Delete", (dialog, which) -> removeAndDelete(dialog, which));
                ald.setButton(DialogInterface.BUTTON_POSITIVE, "Remove Only", (dialog, which) -> removeOnly(dialog, which));
                ald.show();
                return true;
            case "Delete":
                // Acts on every selected id, unlike the toggles above, which use only the first.
                removeSelected();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the list layout with its SwipeRefreshLayout and search button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created here, so the context-menu handlers need the view to have been created first.
        selectedIds = new ArrayList<>();
        // inflate base layout
        View view = inflater.inflate(R.layout.fragment_messaging_base, container, false);
        emptyView = view.findViewById(R.id.emptyTextView);
        messageList = view.findViewById(R.id.AllMessagesList);
        messageList.setDividerHeight(0);
        messageList.setItemsCanFocus(true);
        // Long presses on list rows now reach onCreateContextMenu.
        registerForContextMenu(messageList);
        // setup swipe refresh layout
        int iColor = ContextCompat.getColor(getContext(), R.color.colorAccentDark);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        refreshLayout.setColorSchemeColors(iColor, iColor, iColor, iColor);
        // This fragment itself serves as the swipe-refresh listener.
        refreshLayout.setOnRefreshListener(this);
        refreshEnabled = true;
        refreshLayout.setEnabled(refreshEnabled);
        // search FAB
        searchFab = view.findViewById(R.id.fab_search);
        // Starts in the non-favorites state, so the cancel item stays hidden until
        // setFavoriteIcon(true) is called.
        searchFab.setTag("0");
        searchFab.setOnClickListener((v) -> onSearchFabClick(v));
        return view;
    }

    private void onSearchFabClick(View v) {
        if (popupMenu == null) {
            setupPopupMenu();
        }

        if (searchFab.getTag().equals("0")) {
            popupMenu.getMenu().findItem(R.id.menu_cancel).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.menu_cancel).setVisible(true);
        }
        popupMenu.show();
    }

    private void runSearchWithProgress(String text) {
        DelayedProgressDialog progress = new DelayedProgressDialog();
        progress.show(getActivity().getSupportFragmentManager(),
                      getActivity().toString());
        // search is called between show and finishProgress on the same thread, so the dialog spans
        // only that call.
        search(text);
        progress.finishProgress();
    }

    private void removeSelected() {
        // A copy is passed, so the list given to the store is not the same list that removeAll
        // then trims.
        removeConversations(new ArrayList<>(selectedIds));
    }

    /**
     * Deletes the given conversations and takes them out of the selection. The notifications are
     * cleared only while the fragment still has its activity.
     */
    private void removeConversations(ArrayList<String> ids) {
        // An empty list returns before touching the store or clearing notifications.
        if (ids.size() == 0)
            return;
        ConversationStore.getInstance().deleteConversations(ids);
        selectedIds.removeAll(ids);
        Context ctx = getActivity();
        if (ctx != null)
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private void removeAndDelete(DialogInterface dialog, int which) {
        removeQuestion(true);
    }

    private void removeOnly(DialogInterface dialog, int which) {
        removeQuestion(false);
    }

    private void removeQuestion(boolean deleteRemote) {
        if (selectedIds.size() == 0)
            return;
        DelayedProgressDialog progress = new DelayedProgressDialog();
        progress.show(getActivity().getSupportFragmentManager(),
                      toString());
        // A snapshot taken before sending, so a later menu that clears selectedIds does not change
        // what the callbacks remove. Only the first id goes to the server.
        final ArrayList<String> removedIds = new ArrayList<>(selectedIds);
        DeleteQuestionRequest request = new DeleteQuestionRequest(removedIds.get(0));
        request.setListener(new DeleteQuestionRequest.DeleteQuestionListener() {
            @Override
            public void onSuccess() {
                // Also delete locally only when asked to.
                if (deleteRemote) {
                    removeConversations(removedIds);
                } else {
                    // Otherwise the ids only leave the selection and the local conversations stay.
                    selectedIds.removeAll(removedIds);
                }
                progress.finishProgress();
                UiUtils.showToast(app.core.AppContext.context, "Question removed", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String err) {
                // On error the selection is kept, so the same conversations can be tried again.
                progress.finishProgress();
                UiUtils.showToast(app.core.AppContext.context, err, Toast.LENGTH_SHORT);
            }
        });
        request.send();
        // Notifications are cleared right after sending, before either callback runs.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
