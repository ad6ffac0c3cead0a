/*
 * Supplies the rows of the socialize conversation list. reload pulls conversations for the current
 * scope from ConversationStore, narrows them by the favorites flag and by a name query, and sorts
 * them newest first into the inherited items list. getView then fills each row through bindImage,
 * bindName, bindStatus, bindPreview and bindTime. The fragment changes what is shown by calling
 * setQuery and then setFilter: setQuery alone only stores the text, while setFilter rebuilds the
 * list and notifies the view.
 */
package app.socialize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvovel.ralvovel.R;

import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.ChatText;

import app.data.Conversation;
import app.data.UserProfile;

import app.messaging2.BaseListAdapter;

import app.model.ConversationType;
import app.model.FeedFilter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocializeAdapter extends BaseListAdapter
{
   /**
    * Decides which message types reload requests from the store. Under Favorites only
    * conversations with their deleted flag set are kept, the same flag that shows the star in
    * getView.
    */
   private FeedFilter filterScope;
   // A search keeps only the conversations whose shown name holds this text; null keeps all.
   private String query;

   /**
    * The list is built here so the adapter has rows before it is first attached. No query is set
    * yet, so no name filtering happens.
    */
   public SocializeAdapter(Activity activity, FeedFilter filterScope)
   {
      super(activity);
      this.filterScope = filterScope;
      reload();
   }

   /**
    * Orders newest first by last message time. With o1 at 100 and o2 at 200 the difference is 100,
    * giving 1, so o1 sorts after o2. The long difference is reduced to its sign rather than cast
    * to int, so large time gaps cannot wrap around.
    */
   private static int compareByTime (Conversation o1, Conversation o2) {
      long compare = o2.lastMessage().time - o1.lastMessage().time;
      if (compare > 0) {
         return 1;
      } else if (compare < 0) {
         return -1;
      } else {
         return 0;
      }
   }

   @Override
   public void reload() {
      List<Conversation> conversions = ConversationStore.getInstance().getConversationsByType(ChatText.messageTypesFor(filterScope));
      // Rebuilt from scratch on each call, so earlier filtering leaves nothing behind.
      items.clear();
      if (filterScope == FeedFilter.Favorites) {
         for (Conversation conversation : conversions) {
            if (conversation.deleted) {
               items.add(conversation);
            }
         }
      } else {
         items.addAll(conversions);
      }
      // Matched against the title the row shows (bindName), not the key: an anonymous chat's key
      // holds its sender's username.
      TextView title = new TextView(activity);
      // With its id set to Name, findViewById on this view returns the view itself, so bindName
      // can write a row title into it without a real row layout.
      title.setId(R.id.Name);
      // The loop condition tests query first, so a null query skips the loop and keeps every item.
      // Rows are dropped through the iterator's remove so the list can shrink while it is walked.
      for (Iterator<Conversation> it = items.iterator(); query != null && it.hasNext(); ) {
         Conversation c = it.next();
         title.setText("");
         bindName(c, title);
         // This is a case-insensitive substring match: a query of "pulse" keeps a row titled
         // "Pulse (Anonymous)". A contact missing from ContactCache gets an empty title, so it is
         // dropped for any non-empty query.
         if (!title.getText().toString().toLowerCase().contains(query.toLowerCase())) it.remove();
      }
      // Sorting runs after filtering, so only the kept rows are ordered.
      Collections.sort(items, (o1, o2) -> compareByTime(o1, o2));
   }

   private void bindTime(Conversation conversation, View view)
   {
      ((TextView) view.findViewById(R.id.Time)).setText(conversation.lastMessage().formatDisplayTime());
   }

   /**
    * Picks the row icon by conversation type. The anonymous friend, nearby, pulse, tips and ponder
    * kinds get fixed drawables, and the rest get a rounded contact photo.
    */
   private void bindImage (Conversation item, View view)
   {
      ImageView image = view.findViewById(R.id.Image);

      switch (item.type) {
         case FriendAnonymousSent:
         case FriendAnonymousRecived:
            image.setImageResource(R.drawable.notification_anonymously_friend);
            break;
         case Nearby:
            image.setImageResource(R.drawable.notification_nearby);
            break;
         case PulseConvo:
            image.setImageResource(R.drawable.notification_pulse);
            break;
         case TipsConvo:
            image.setImageResource(R.drawable.notification_tips);
            break;
         case PonderConvo:
            image.setImageResource(R.drawable.notification_ponder);
            break;
         case DiscoverPrivateChatSent:
         case DiscoverPrivateChatReceived:
            // A discover chat shows the contact photo only when this user sent it or it is
            // archived. A received, unarchived one gets the generic discover icon. For the photo,
            // only the part of the username that firstSegment returns is used as the contact key.
            if (item.type == ConversationType.DiscoverPrivateChatSent || item.archived) {
               String keyName = ContactCache.firstSegment(item.username);
               Map<String, UserProfile> contacts = ContactCache.getInstance().getContacts();
               UserProfile contactData = contacts.get(keyName);

               ContactCache.getInstance().getBitmap(keyName, true);
               // Falls back to the shared default profile bitmap when the contact is unknown or
               // has no image.
               Bitmap imageBitmap = (contactData != null && contactData.image != null) ? contactData.image : MediaCache2.getInstance().defaultProfile;
               Drawable roundContactImage = MediaCache2.toRoundedDrawable(activity.getResources(), imageBitmap, 2.0f);
               image.setImageDrawable(roundContactImage);
            } else {
               image.setImageResource(R.drawable.notification_discover);
            }
            break;
         default:
            String keyName = item.username;
            Map<String, UserProfile> contacts = ContactCache.getInstance().getContacts();
            UserProfile contactData = contacts.get(keyName);

            ContactCache.getInstance().getBitmap(keyName, true);
            Bitmap imageBitmap = (contactData != null && contactData.image != null) ? contactData.image : MediaCache2.getInstance().defaultProfile;
            Drawable roundContactImage = MediaCache2.toRoundedDrawable(activity.getResources(), imageBitmap, 2.0f);
            image.setImageDrawable(roundContactImage);
            break;
      }
   }

   /**
    * Writes the row title into the view's Name text view. Every branch sets the text, so a
    * recycled row does not keep an old title. Nearby and sent anonymous friend chats fall through
    * to the contact lookup.
    */
   private void bindName(Conversation item, View view)
   {
      if (item.type == ConversationType.FriendAnonymousRecived) {
         ((TextView)view.findViewById(R.id.Name)).setText("Friend (Anonymous)");
      } else if (item.type == ConversationType.DiscoverPrivateChatSent ||
                 item.type == ConversationType.DiscoverPrivateChatReceived) {
         // An archived discover chat is labelled as the user's own, in step with bindImage, which
         // shows the contact photo for archived chats.
         String text = (item.archived) ? "Mixer (Myself)" : "Mixer (Anonymous)";
         ((TextView)view.findViewById(R.id.Name)).setText(text);
      } else if (item.type == ConversationType.PulseConvo) {
         ((TextView)view.findViewById(R.id.Name)).setText("Pulse (Anonymous)");
      } else if (item.type == ConversationType.TipsConvo) {
         ((TextView)view.findViewById(R.id.Name)).setText("Tips (Anonymous)");
      } else if (item.type == ConversationType.PonderConvo) {
         ((TextView)view.findViewById(R.id.Name)).setText("Ponder (Anonymous)");
      } else {
         // The name is only shown for a known contact; otherwise it is cleared.
         if (ContactCache.getInstance().getContacts().containsKey(item.username)) {
            UserProfile contact_info = ContactCache.getInstance().getContacts().get(item.username);
            ((TextView)view.findViewById(R.id.Name)).setText(contact_info.displayName);
         } else {
            ((TextView)view.findViewById(R.id.Name)).setText("");
         }
      }
   }

   @Override
   public View getView(int position, View view, ViewGroup parent)
   {
      Conversation item = items.get(position);

      // A recycled row view is reused as it is, and the bind calls below refill it.
      if (view == null)
      {
         LayoutInflater inflater = activity.getLayoutInflater();
         view = inflater.inflate(R.layout.item_socialize_messages, parent, false);
      }

      bindImage(item, view);
      bindName(item, view);
      bindStatus(item.status, view);
      bindPreview(item, view);
      bindTime(item, view);

      ImageView star = view.findViewById(R.id.favorite);
      // The star shows for conversations whose deleted flag is set, the same test the Favorites
      // scope uses. INVISIBLE keeps the star's space, so the row layout does not shift.
      star.setVisibility((item.deleted) ? View.VISIBLE : View.INVISIBLE);

      return view;
   }

   /**
    * Only stores the text. The list changes on the next reload, which the fragment triggers right
    * after through setFilter.
    */
   public void setQuery(String text)
   {
      query = text;
   }

   public void setFilter(FeedFilter scope)
   {
      filterScope = scope;
      reload();
      // The list is rebuilt first and then notified, so the ListView redraws from the new items.
      super.notifyDataSetChanged();
   }
}
