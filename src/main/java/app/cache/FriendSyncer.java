/*
 * Reconciles the cached contact list with a server friend payload and turns raw pulled message
 * strings into message objects. syncFriendUpdates runs two passes against the ContactCache
 * singleton: accepted friends from four parallel arrays, then incoming pending requests from two.
 * Each pass updates or creates UserProfile entries and demotes cached entries the payload no
 * longer lists. When either pass reports a change, UserPrefs is flagged with a new pending
 * contact. buildPulledMessage pairs a ChatMessage with a bitmap, a MediaMessage or null, fetching
 * image or audio data through ImageFetcher or AudioDownloader.
 */
package app.cache;

import android.util.Pair;

import app.data.ChatMessage;
import app.data.MediaMessage;
import app.data.UserProfile;
import app.messaging.Analytics;
import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ScreenType;
import app.model.Tab;
import app.model.UserRelation;
import app.network.AudioDownloader;
import app.network.ImageFetcher;
import app.network.ProfileBitmapTask;
import app.settings.UserPrefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSyncer {

	private static FriendSyncer instance;

	private FriendSyncer() { }

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls still produce one
	 * object.
	 */
	public static synchronized FriendSyncer getInstance() {
		if (instance == null) {
			instance = new FriendSyncer();
		}
		return instance;
	}

	/**
	 * The arrays are parallel by index and ids drives the loop; shorter arrays fall back to name
	 * "", score 100 and no avatar. Returns true only when a friend is added or promoted to
	 * AcceptedFriend; a name or score change alone is written to the cache but returns false.
	 */
	private boolean syncFriends(JSONArray ids, JSONArray scores, JSONArray names, JSONArray avatars) throws JSONException {
		HashMap<String, UserProfile> lookup = ContactCache.getInstance().getContacts();
		// Cloned so removing matched ids leaves the cache's own set intact; whatever remains after
		// the loop are cached friends absent from this payload.
		HashSet<String> orphans = (HashSet<String>) ContactCache.getInstance().getFriends().clone();
		String name;
		int score;
		boolean avatar;
		UserProfile index;
		boolean modified = false;

		for (int i = 0; i < ids.length(); i++) {
			index = lookup.get(ids.getString(i));
			name = (names.length() > i) ? names.getString(i) : "";
			score = (scores.length() > i) ? scores.getInt(i) : 100;
			// Only the exact string "1" requests an avatar; a missing entry counts as no avatar.
			avatar = avatars.length() > i && avatars.getString(i).equals("1");

			if (index != null) {
				if (avatar) {
					// The avatar is refetched whenever the flag is set, even if no other field
					// changed; a null listener means no result is delivered here.
					ProfileBitmapTask loader = new ProfileBitmapTask(ids.getString(i), ImageFormat.PNG);
					loader.setListener(null);
					loader.send();
				}
				// Example: cached point 90, name "A", status AcceptedFriend; payload score 100,
				// name "A" gives point 100 and updateContact(index, true), while modified stays
				// false.
				if (index.point != score || !index.displayName.equals(name) || index.contactStatus != UserRelation.AcceptedFriend) {
					index.point = score;
					index.displayName = name;
					if (index.contactStatus != UserRelation.AcceptedFriend) {
						modified = true;
						index.contactStatus = UserRelation.AcceptedFriend;
						index.visible = true;
					}
					ContactCache.getInstance().updateContact(index, true);
				}
				// Matched ids leave the orphan set so the demotion step below skips them.
				orphans.remove(index.username);
			} else {
				modified = true;
				// New friends get the current time and always have their avatar fetched, whatever
				// the avatar flag says.
				index = new UserProfile(name, ids.getString(i), score, UserRelation.AcceptedFriend, ChatText.nowMillis(), true);
				ContactCache.getInstance().updateContact(index, false);
				ProfileBitmapTask task = new ProfileBitmapTask(index.username, ImageFormat.PNG);
				task.setListener(null);
				task.send();
			}
		}

		// friends missing from a non-empty list are demoted to strangers
		if (ids.length() > 0) {
			Iterator<String> it = orphans.iterator();
			while (it.hasNext()) {
				String key = it.next();
				index = lookup.get(key);
				if (index != null) {
					index.contactStatus = UserRelation.Stranger;
					ContactCache.getInstance().updateContact(index, false);
					// Demotion does not set modified; it also unsubscribes the key from the
					// analytics topic built from this prefix, the key and the configured
					// friend-notification frequency name.
					String label = "PulseProd~" + key + "~";
					Analytics.unsubscribe(label + Analytics.frequencyName(UserPrefs.getInstance().cache.getNotifyPulseFriendFrequency()),
						key, Tab.Profile);
				}
			}
		}

		return modified;
	}

	/**
	 * The first argument holds display names and the second holds ids, matching the caller's "pd"
	 * then "p". Returns true when a pending entry is added or an existing contact changes status
	 * to PendingFriendIn; a name-only change is saved but not reported.
	 */
	private boolean syncPendingFriends(JSONArray pending, JSONArray ids) throws JSONException {
		HashMap<String, UserProfile> lookup = ContactCache.getInstance().getContacts();
		HashSet<String> orphans = (HashSet<String>) ContactCache.getInstance().getPendingIds().clone();
		boolean dirty = false;
		String name;
		UserProfile index;

		for (int i = 0; i < ids.length(); i++) {
			index = lookup.get(ids.getString(i));
			name = (pending.length() > i) ? pending.getString(i) : "";

			if (index != null) {
				if (!index.displayName.equals(name) || index.contactStatus != UserRelation.PendingFriendIn) {
					// OR-assigned so a change found earlier in the loop is not lost.
					dirty |= (index.contactStatus != UserRelation.PendingFriendIn);
					index.displayName = name;
					index.contactStatus = UserRelation.PendingFriendIn;
					ContactCache.getInstance().updateContact(index, false);
				}
				orphans.remove(index.username);
			} else {
				dirty = true;
				// Unknown ids go through addContact rather than updateContact.
				index = new UserProfile(name, ids.getString(i), UserRelation.PendingFriendIn);
				ContactCache.getInstance().addContact(index);
			}
		}

		if (ids.length() > 0) {
			Iterator<String> it = orphans.iterator();
			while (it.hasNext()) {
				index = lookup.get(it.next());
				// Only entries still marked PendingFriendIn are demoted, so an orphan that
				// syncFriends just promoted to AcceptedFriend in the same payload keeps that
				// status.
				if (index != null && index.contactStatus == UserRelation.PendingFriendIn) {
					index.contactStatus = UserRelation.Stranger;
					ContactCache.getInstance().updateContact(index, false);
				}
			}
		}

		return dirty;
	}

	/**
	 * All six keys must be present arrays, or getJSONArray throws JSONException. If a pending key
	 * is missing, the friend pass has already been applied by the time it throws.
	 */
	public boolean syncFriendUpdates(JSONObject payload) throws JSONException {
		boolean changed = syncFriends(
			payload.getJSONArray("a"),
			payload.getJSONArray("ap"),
			payload.getJSONArray("ad"),
			payload.getJSONArray("af"));

		changed |= syncPendingFriends(
			payload.getJSONArray("pd"),
			payload.getJSONArray("p"));

		if (changed) {
			// This flag is only ever set here, never cleared.
			UserPrefs.getInstance().setNewPendingContact(true);
		}

		return changed;
	}

	/**
	 * The image and audio branches read parts[0] and parts[1], so they depend on splitAtSign
	 * returning at least two pieces for those kinds. The second element of the pair is a Bitmap
	 * for images, a MediaMessage for audio, or null.
	 */
	public Pair<ChatMessage, Object> buildPulledMessage(String raw, long epoch, String key) {
		MessageKind kind = ChatText.detectContentType(key, raw);
		String[] parts = ChatText.splitAtSign(raw);
		ChatMessage msg;
		Object iconThing;

		if (kind == MessageKind.Image) {
			msg = new ChatMessage(key, parts[0] + "@" + parts[1], epoch, Perspective.Other, "", MessageKind.Image);
			// The bitmap is loaded only when the auto-load-photo setting is on; otherwise the
			// image message carries null.
			iconThing = UserPrefs.getInstance().cache.isAutoLoadPhoto()
				? new ImageFetcher(parts[0], ImageFormat.PNG, ScreenType.Convo).loadBitmap()
				: null;
		} else if (kind == MessageKind.Audio) {
			msg = new ChatMessage(key, parts[0] + "@" + parts[1], epoch, Perspective.Other, "", MessageKind.Audio);
			byte[] data = new AudioDownloader(parts[0], ScreenType.Convo).fetchAudio();
			// A failed download still returns the audio ChatMessage, with null as its media.
			iconThing = (data == null) ? null : new MediaMessage(parts[0], data, key, epoch, 0);
		} else {
			// Every other detected kind is stored as Text, with the whole raw string as its body.
			msg = new ChatMessage(key, raw, epoch, Perspective.Other, "", MessageKind.Text);
			iconThing = null;
		}

		return new Pair<>(msg, iconThing);
	}

}
