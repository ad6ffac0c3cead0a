/*
 * Shows the socialize conversation list under a header with a friends button and a filter button
 * that opens a popup of scopes. The current scope lives in filterScope. Popup rows and the
 * favorites, cancel and search actions set it; tintFilterButton and refreshFilterUi reflect it;
 * and refreshList pushes it to SocializeAdapter through setFilter. While its view exists, the
 * fragment is registered with ListenerHub, and the start, refresh and signal calls it receives
 * post their work to the UI thread. A tapped row is marked read and opened in one of three
 * conversation activities chosen by its type.
 */
package app.socialize;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewDiscoverActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewFriendsActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewSocialActivity;
import co.ralvovel.ralvovel.ui.socialize.friends.FriendsActivity;

import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;

import app.data.Conversation;

import app.messaging2.ConversationListFragment;

import app.model.ActionType;
import app.model.ConversationType;
import app.model.FeedFilter;
import app.model.MessageType;
import app.model.ReadState;

import app.settings.UserPrefs;

public class SocializeFragment extends ConversationListFragment
                               implements ListenerHub.ViewController
{
   /**
    * Current scope. It defaults to All in onCreateView and is restored from saved state there.
    */
   private FeedFilter filterScope;
   /**
    * Built on the first filter tap and kept until onDestroyView. While it is null, refreshFilterUi
    * neither dismisses nor reloads, which matters during that first build.
    */
   private PopupWindow filterPopup;
   private Button friendsButton;
   private ImageButton filterButton;

   /**
    * Clears the socialize badge on any tap, then marks the conversation read by username and opens
    * it.
    */
   private void openConversation(AdapterView<?> parent, View view, int position, long id)
   {
      Conversation msg = ((SocializeAdapter)parent.getAdapter()).getItem(position);
      if (UserPrefs.getInstance().isBadgingSocialize())
      {
         UserPrefs.getInstance().setBadgingSocialize(false);
         ListenerHub.channelReply(ActionType.Socialize, false);
      }
      // A null item opens nothing, though the badge has already been cleared.
      if (msg != null) {
         ConversationStore.getInstance().setReadState(msg.username, ReadState.Read);
         // Discover chats go to the discover view. The pulse, tips, ponder and nearby kinds go to
         // the social view with ReplyExisting, and every other type goes to the friends view.
         if (msg.type == ConversationType.DiscoverPrivateChatReceived ||
             msg.type == ConversationType.DiscoverPrivateChatSent) {
            Intent intent = ConvoViewDiscoverActivity.createIntent(getActivity(), msg.username, true);
            startActivity(intent);
         } else if (msg.type == ConversationType.PulseConvo ||
                    msg.type == ConversationType.TipsConvo ||
                    msg.type == ConversationType.PonderConvo ||
                    msg.type == ConversationType.Nearby) {
            Intent intent = ConvoViewSocialActivity.createIntent(getActivity(), msg.username, MessageType.ReplyExisting);
            startActivity(intent);
         } else {
            Intent intent = ConvoViewFriendsActivity.createIntent(getActivity(), msg.username, MessageType.ReplyExisting, false);
            startActivity(intent);
         }
      }
   }

   private void openFriends(View view)
   {
      // The pending-contact flag is cleared before leaving. The button's activated state is
      // redrawn from it when onStart calls signal on return.
      if (UserPrefs.getInstance().isNewPendingContact())
      {
         UserPrefs.getInstance().setNewPendingContact(false);
      }

      Intent intent = FriendsActivity.createIntent(getActivity());
      startActivity(intent);
   }

   /**
    * setFilter reloads with the current scope and query and notifies the list. It must run on the
    * UI thread, which start ensures by posting it there.
    */
   private void refreshList ()
   {
      ((SocializeAdapter)messageList.getAdapter()).setFilter(filterScope);
   }

   private void scrollToTop ()
   {
      // Smooth scrolling animates the list back to its first row.
      messageList.smoothScrollToPosition(0);
   }

   private void updateFriendsButton ()
   {
      // Null until setupHeaderViews runs, so a signal that arrives before the header exists
      // changes nothing.
      if (friendsButton != null)
      {
         if (UserPrefs.getInstance().isNewPendingContact())
         {
            friendsButton.setActivated(true);
         }
         else
         {
            friendsButton.setActivated(false);
         }
      }
   }

   private void onFilterClick (View view)
   {
      showFilterPopup(filterButton);
   }

   /**
    * Each select method is bound to one popup row. It only sets the scope and leaves
    * refreshFilterUi to redraw the rows, close the popup and reload.
    */
   private void selectAll (View root, View view)
   {
      filterScope = FeedFilter.All;
      refreshFilterUi(root);
   }

   private void selectFriends (View root, View view)
   {
      filterScope = FeedFilter.Friends;
      refreshFilterUi(root);
   }

   private void selectPulse (View root, View view)
   {
      filterScope = FeedFilter.Pulse;
      refreshFilterUi(root);
   }

   private void selectTips (View root, View view)
   {
      filterScope = FeedFilter.Tips;
      refreshFilterUi(root);
   }

   private void selectPonder (View root, View view)
   {
      filterScope = FeedFilter.Ponder;
      refreshFilterUi(root);
   }

   private void selectMixer (View root, View view)
   {
      filterScope = FeedFilter.Mixer;
      refreshFilterUi(root);
   }

   private void selectFavorites (View root, View view) {
      filterScope = FeedFilter.Favorites;
      refreshFilterUi(root);
   }

   /**
    * Clears the check mark from all seven rows, then gives the row of the current scope a check on
    * the right and a blank drawable on the left.
    */
   private void refreshFilterUi (View root)
   {
      TextView button;

      button = root.findViewById(R.id.social_all);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_friends);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_pulse);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_tips);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_ponder);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_mixer);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      button = root.findViewById(R.id.social_favorites);
      button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

      // A scope without a case here leaves every row unchecked.
      switch (filterScope) {
         case All:
            button = root.findViewById(R.id.social_all);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Friends:
            button = root.findViewById(R.id.social_friends);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Pulse:
            button = root.findViewById(R.id.social_pulse);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Tips:
            button = root.findViewById(R.id.social_tips);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Ponder:
            button = root.findViewById(R.id.social_ponder);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Mixer:
            button = root.findViewById(R.id.social_mixer);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
         case Favorites:
            button = root.findViewById(R.id.social_favorites);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_blank, 0, R.drawable.ic_checkmark, 0);
            break;
      }

      // The button is tinted before the popup closes, so it already shows whether a narrower scope
      // is active.
      tintFilterButton();

      // On the first call from showFilterPopup the popup does not exist yet, so nothing is
      // dismissed and the list is not reloaded. Later calls come from a row tap or a FAB scope
      // change, which close the popup and apply the filter.
      if (filterPopup != null)
      {
         filterPopup.dismiss();
         start();
      }
   }

   private void tintFilterButton ()
   {
      // Uses the accent colour for All and pink for any narrower scope. A name search runs under
      // All, so it keeps the accent colour.
      filterButton.setImageTintList(
         (filterScope == FeedFilter.All) ? ContextCompat.getColorStateList(getActivity(), R.color.colorAccentDark) :
                                           ContextCompat.getColorStateList(getActivity(), R.color.pink));
   }

   private void setupHeaderViews (View view, View headerView)
   {
      friendsButton = headerView.findViewById(R.id.btnFriends);
      friendsButton.setOnClickListener(friendsClickListener());
      Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.ic_social_friends);
      // SRC_ATOP paints the accent colour only over the icon's opaque pixels.
      d.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccentDark), PorterDuff.Mode.SRC_ATOP);
      friendsButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

      filterButton = headerView.findViewById(R.id.filter);
      filterButton.setOnClickListener((View return_view) -> onFilterClick(return_view));
      // This must come after filterButton is assigned, because tintFilterButton uses it.
      tintFilterButton();

      LinearLayout root = view.findViewById(R.id.rootMessageView);
      // Index 0 puts the header above the list inside rootMessageView. The header was inflated
      // unattached so it could be inserted here.
      root.addView(headerView, 0);
   }

   @Override
   public void start ()
   {
      // Called by ListenerHub and by refreshFilterUi. The guards skip the reload when the fragment
      // is detached or its list does not exist yet.
      if (getActivity() != null && messageList != null)
      {
         getActivity().runOnUiThread(() -> refreshList());
      }
   }

   @Override
   public void refresh()
   {
      if (getActivity() != null && messageList != null)
      {
         // Posted to the UI thread under the same guards as start.
         getActivity().runOnUiThread(() -> scrollToTop());
      }
   }

   public AdapterView.OnItemClickListener itemClickListener()
   {
      return (AdapterView<?> parent, View view, int position, long id) ->
              {
                 openConversation(parent, view, position, id);
              };
   }

   public View.OnClickListener friendsClickListener() {
      return (view) -> {
         openFriends(view);
      };
   }

   @Override
   public void signal()
   {
      // Posts the friends button update to the UI thread.
      getActivity().runOnUiThread(() -> updateFriendsButton());
   }

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState);

      filterScope = FeedFilter.All;
      if (savedInstanceState != null)
      {
         // The scope is stored as its ordinal, so the order of the FeedFilter constants must stay
         // stable between saving and restoring. A missing key gives index 0.
         filterScope = FeedFilter.values()[savedInstanceState.getInt("filterScope", 0)];
      }

      messageList.setEmptyView(emptyView);
      // The adapter is built with the restored scope and loads its rows in its constructor.
      messageList.setAdapter(new SocializeAdapter(getActivity(), filterScope));
      messageList.setOnItemClickListener(itemClickListener());
      emptyView.setText(getResources().getString(R.string.emptymessages));

      // Inflated with container only for its layout parameters, then inserted by setupHeaderViews.
      View headerView = inflater.inflate(R.layout.fragment_socialize, container, false);
      setupHeaderViews(view, headerView);

      // Registers for start, refresh and signal callbacks until onDestroyView clears the
      // registration.
      ListenerHub.setViewController(this);
      currentKey = "FragmentSocialize";

      return view;
   }

   @Override
   public void onDestroyView ()
   {
      // Unregistering first stops callbacks from reaching a fragment whose list is gone. The popup
      // is dropped so the next showFilterPopup builds it against the new view.
      ListenerHub.setViewController(null);
      if (filterPopup != null)
      {
         filterPopup.dismiss();
         filterPopup = null;
      }

      super.onDestroyView();
   }

   /**
    * The FAB's favorites, cancel and search show the list in that scope and with that name query;
    * cancel returns to the whole list.
    */
   private void showList (FeedFilter scope, String query)
   {
      // Order matters here: the query must be set before refreshList, because setQuery alone does
      // not reload.
      filterScope = scope;
      tintFilterButton();
      ((SocializeAdapter)messageList.getAdapter()).setQuery(query);
      refreshList();
      if (filterPopup != null)
      {
         // With the popup already built, this moves its check mark to the new scope. The same call
         // also dismisses the popup and posts start, so the adapter reloads a second time.
         refreshFilterUi(filterPopup.getContentView());
      }
   }

   @Override
   protected void toggleFavorites()
   {
      setFavoriteIcon(true);
      showList(FeedFilter.Favorites, null);
   }

   @Override
   protected void cancelSearch()
   {
      setFavoriteIcon(false);
      showList(FeedFilter.All, null);
   }

   @Override
   protected void search(String searchTerm)
   {
      // A null or empty search shows the whole list.
      boolean isKeySearch = searchTerm != null && !searchTerm.isEmpty();
      // A search for "ann" sets the icon state and keeps rows whose titles contain "ann". An empty
      // term clears the icon state and shows every row under All.
      setFavoriteIcon(isKeySearch);
      showList(FeedFilter.All, isKeySearch ? searchTerm : null);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Leaving the screen clears the socialize badge the same way opening a conversation does.
      if (UserPrefs.getInstance().isBadgingSocialize())
      {
         UserPrefs.getInstance().setBadgingSocialize(false);
         ListenerHub.channelReply(ActionType.Socialize, false);
      }
   }

   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      // Saved before calling super, and read back in onCreateView.
      outState.putInt("filterScope", filterScope.ordinal());

      super.onSaveInstanceState(outState);
   }

   @Override
   public void onStart ()
   {
      super.onStart();

      // Re-reads the pending-contact flag each time the fragment becomes visible, which covers the
      // return from the friends screen.
      signal();
   }

   public void showFilterPopup (View anchorView)
   {
      // The popup is built once and reused, so later taps only show it again.
      if (filterPopup == null)
      {
         LayoutInflater inflater = (LayoutInflater)  getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
         View view = inflater.inflate(R.layout.fragment_social_filter, null, false);
         view.findViewById(R.id.social_all).setOnClickListener((item_view) -> selectAll(view, item_view));
         view.findViewById(R.id.social_friends).setOnClickListener((item_view) -> selectFriends(view, item_view));
         view.findViewById(R.id.social_pulse).setOnClickListener((item_view) -> selectPulse(view, item_view));
         view.findViewById(R.id.social_tips).setOnClickListener((item_view) -> selectTips(view, item_view));
         view.findViewById(R.id.social_ponder).setOnClickListener((item_view) -> selectPonder(view, item_view));
         view.findViewById(R.id.social_mixer).setOnClickListener((item_view) -> selectMixer(view, item_view));
         view.findViewById(R.id.social_favorites).setOnClickListener((item_view) -> selectFavorites(view, item_view));

         // Runs while filterPopup is still null, so it only sets the check mark and tint, with no
         // dismiss or reload.
         refreshFilterUi(view);

         // The popup has a fixed size of 120 by 280 dp, converted to pixels for this screen.
         int width = MediaCache2.dpToPx(getResources(), 120);
         int height = MediaCache2.dpToPx(getResources(), 280);
         filterPopup = new PopupWindow(view, width, height);
         // Focusable so the popup takes input. INPUT_METHOD_NOT_NEEDED keeps the keyboard from
         // opening for it.
         filterPopup.setFocusable(true);
         filterPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
         filterPopup.setElevation(MediaCache2.dpToPx(getResources(), 10));
      }

      // The negative offset shifts the popup 55 dp to the left of the anchor.
      int x = -MediaCache2.dpToPx(getResources(), 55);
      filterPopup.showAsDropDown(anchorView, x, 0, Gravity.CENTER);
   }
}
