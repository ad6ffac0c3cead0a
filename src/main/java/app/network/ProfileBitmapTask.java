/*
 * Loads a profile picture through ImageLoadRequest and, when the bitmap arrives, stores it in the
 * contact cache and fires ListenerHub events chosen by the contact's relation. The bitmap is then
 * passed on to any listener that is set.
 */
package app.network;

import android.graphics.Bitmap;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.data.UserProfile;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.model.UserRelation;

public class ProfileBitmapTask extends ImageLoadRequest {

    public ProfileBitmapTask(String key, ImageFormat sourceType) {
        super(key, sourceType, ScreenType.Profile);
        // Right after the superclass constructor runs, the key is removed from the shared
        // pendingKeys collection.
        ImageLoadRequest.pendingKeys.remove(key);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // An unknown key gets a Stranger profile before the bitmap is stored, so the lookup below
        // has a contact whose status can be checked.
        if (!ContactCache.getInstance().getContacts().containsKey(key))
            ContactCache.getInstance().addContact(new UserProfile(key, UserRelation.Stranger));
        ContactCache.getInstance().setBitmap(key, bitmap, format);
        UserProfile contact = ContactCache.getInstance().getContacts().get(key);
        // Stranger fires three hub events, AcceptedFriend fires two, and both pending states fire
        // actionRun only. Any other status fires none.
        switch (contact.contactStatus) {
            case Stranger:
                ListenerHub.roomDropIn();
                ListenerHub.notificationClear();
                ListenerHub.toggleOn();
                break;
            case AcceptedFriend:
                ListenerHub.actionRun();
                ListenerHub.viewStart();
                break;
            case PendingFriendIn:
            case PendingFriendOut:
                ListenerHub.actionRun();
                break;
            default:
                break;
        }
        // The listener receives the bitmap last, after the cache and the hub events have been
        // updated.
        if (listener != null)
            listener.onBitmap(bitmap);
    }

}
