/*
 * Applies one server sync payload to local stores: friend lists, incoming messages per thread,
 * activity (deanonymize updates, reactions, gifts, ability counts), the user's own state and the
 * last sync time. parseSyncPayload is the public entry point. It resets the per-call fields, runs
 * each present block in a fixed order, then turns the accumulated ask, answer, socialize and quiet
 * flags into badges and listener calls. The private helpers share those fields and the current
 * SyncResult, so they only work inside a parseSyncPayload call. parseConversation also leaves
 * currentThreadKey set for the storeMessages call that follows it.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import binary.BinaryData;
import app.core.AppContext;
import app.data.AnonymousSentMessage;
import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.ShopItem;
import app.data.UserProfile;
import app.model.AbilityType;
import app.model.ActionType;
import app.model.ActivityType;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ReadState;
import app.model.TopicCategory;
import app.model.UserRelation;
import app.network.NearbyLocationsRequest;
import app.settings.UserPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncProcessor {

	public static boolean syncing = false;
	private static SyncProcessor instance;

	// parser state
	private boolean askPending;
	private boolean answerPending;
	private boolean socializePending;
	private boolean quietNotify;
	/**
	 * Set by parseConversation to "" for non-world threads, or to ":" plus the fourth key segment
	 * for world threads; storeMessages reads it to find the user's own world question.
	 */
	private String currentThreadKey;
	/**
	 * Replaced at the start of every parseSyncPayload; parseWorldConversation and the block
	 * processors write into it.
	 */
	private SyncResult result;

	private SyncProcessor() { }

	/**
	 * The cast follows the message's media type, so Image pairs must carry a Bitmap or null and
	 * Audio pairs a MediaMessage or null. Kinds overridden by storeMessages, such as StickerGift,
	 * fall to the default addMessage branch.
	 */
	private void dispatchMessage(Pair<ChatMessage, Object> pair, Conversation conv) {
		switch (pair.first.mediaType) {
			case Image:
				ConversationStore.getInstance().addImageMessage(pair.first, conv, (Bitmap) pair.second, false);
				break;
			case Audio:
				ConversationStore.getInstance().addAudioMessage(pair.first, conv, (MediaMessage) pair.second);
				break;
			case Text:
			default:
				ConversationStore.getInstance().addMessage(pair.first, conv);
				break;
		}
	}

	// The third ':'-separated segment holds the thread id; marker characters in it select the conversation type.
	private Conversation parseConversation(String rawKey) {
		String[] segments = rawKey.split(":");
		// With fewer than three segments primary is empty, matches no marker and yields a Friend
		// conversation with an empty key.
		String primary = (segments.length >= 3) ? segments[2] : "";
		ConversationType type;
		// Reset on every call so a previous world thread's key cannot leak into a non-world one.
		currentThreadKey = "";

		// Markers are tested in this order and the first match wins, so a key containing '~' is
		// always an anonymous friend thread, whatever other markers it holds.
		if (primary.indexOf('~') != -1) {
			String[] tilde = primary.split("#");
			// When the part after '#' is the current user's id, a Stranger profile for the whole
			// primary key is registered. Its name comes from the contact cached under
			// ContactCache.firstSegment(primary) plus " (Anonymous)", or is empty when that
			// contact is unknown.
			if (tilde.length > 1 && tilde[1].equals(ContactCache.getInstance().getCurrentUserId())) {
				UserProfile contact = new UserProfile(primary, UserRelation.Stranger);
				String base = ContactCache.firstSegment(primary);
				if (ContactCache.getInstance().getContacts().get(base) != null) {
					contact.displayName = ContactCache.getInstance().getContacts().get(base).displayName + " (Anonymous)";
				} else {
					contact.displayName = "";
				}
				ContactCache.getInstance().addContact(contact);
				type = ConversationType.FriendAnonymousSent;
			} else {
				type = ConversationType.FriendAnonymousRecived;
			}
			return new Conversation(primary, type);
		}

		if (primary.indexOf('?') != -1) { return new Conversation(primary, ConversationType.Nearby); }
		if (primary.indexOf('$') != -1) { return new Conversation(primary, ConversationType.PulseConvo); }
		if (primary.indexOf('+') != -1) { return new Conversation(primary, ConversationType.TipsConvo); }
		if (primary.indexOf('\u00a3') != -1) { return new Conversation(primary, ConversationType.PonderConvo); }

		if (primary.indexOf('!') != -1) {
			// A "_1" suffix marks the private chat as archived.
			boolean isArchived = primary.endsWith("_1");
			Conversation conv = new Conversation(primary, ConversationType.DiscoverPrivateChatReceived);
			conv.archived = isArchived;
			return conv;
		}

		// Any remaining key with four or more segments is a world thread. Example: fourth segment
		// "1234567890123_a_2" gives currentThreadKey ":1234567890123_a_2" and lookup key
		// "1234567890123"; Math.min keeps shorter segments from overrunning.
		if (segments.length > 3) {
			currentThreadKey = ":" + segments[3];
			return parseWorldConversation(primary, currentThreadKey.substring(1, Math.min(14, currentThreadKey.length())), segments);
		}

		return new Conversation(primary, ConversationType.Friend);
	}

	private Conversation parseWorldConversation(String base, String key, String[] segments) {
		// A thread counts as sent by this user when MessageCache holds its 13-character key.
		ConversationType type = MessageCache.getInstance().contains(key)
			? ConversationType.WorldAnonymousSent
			: ConversationType.WorldAnonymousRecived;

		TopicCategory topic = TopicCategory.General;
		AgeRange age = AgeRange.All;
		GenderFilter gender = GenderFilter.All;

		// The fourth segment is split on '_': token 2 is the topic, 4 the gender filter, 5 the age
		// range and 6 the pulled flag. Out-of-range numbers keep the defaults, but non-numeric
		// tokens throw NumberFormatException.
		String[] tokens = segments[3].split("_");

		if (tokens.length > 2) {
			long raw = Long.parseLong(tokens[2]);
			// The topic is offset by one: token "-1" selects values()[0] and token "0" selects
			// values()[1].
			if (raw + 1 >= 0 && raw + 1 < TopicCategory.values().length) {
				topic = TopicCategory.values()[(int) raw + 1];
			}
		}
		if (tokens.length > 4) {
			int g = Integer.parseInt(tokens[4]);
			if (g >= 0 && g < GenderFilter.values().length) { gender = GenderFilter.values()[g]; }
		}
		if (tokens.length > 5) {
			int a = Integer.parseInt(tokens[5]);
			if (a >= 0 && a < AgeRange.values().length) { age = AgeRange.values()[a]; }
		}

		boolean pulled = false;
		if (tokens.length > 6) {
			pulled = tokens[6].equals("1");
		}

		// The key keeps the whole fourth segment, so threads whose tokens differ become separate
		// conversations.
		String convoKey = base + ":" + segments[3];

		// Overwritten for each world thread, so the result reflects the last one parsed.
		result.worldAnswered = pulled && (type == ConversationType.WorldAnonymousRecived);

		return new Conversation(convoKey, type, ReadState.Unread, AnswerState.NotAnswered, topic, false, gender, age, pulled);
	}

	// Entries come in (timestamp, text) pairs and are processed from the newest pair backwards.
	private boolean storeMessages(JSONArray data, String target, Conversation conv, MessageKind mediaType) throws JSONException {
		boolean changed = false;
		List<String> nearbyIds = new ArrayList<>();
		// Looked up once; null means this is the first message for the conversation, and the
		// new-conversation branch runs.
		Conversation resolved = ConversationStore.getInstance().getConversation(target);

		// Starting at length - 2 walks complete pairs from the end: length 4 visits positions 2
		// and 0, length 5 visits 3 and 1 and ignores index 0. An empty array stores nothing and
		// returns false, which makes callers clear notify.
		for (int pos = data.length() - 2; pos >= 0; pos -= 2) {
			long timestamp = data.getLong(pos);
			String text = data.getString(pos + 1);

			// Deleted stamps are kept as strings, so the timestamp is compared in its decimal text
			// form.
			if (UserPrefs.getInstance().getDeletedMessageStamps().contains(String.valueOf(timestamp))) {
				continue;
			}

			Pair<ChatMessage, Object> pair;

			if (resolved == null) {
				pair = FriendSyncer.getInstance().buildPulledMessage(text, timestamp, target);
				// The caller's kind overrides the detected one only when it is something other
				// than Text, Image or Audio, such as StickerGift from the gift log.
				if (mediaType != MessageKind.Text && mediaType != MessageKind.Image && mediaType != MessageKind.Audio) {
					pair.first.mediaType = mediaType;
				}

				// When a conversation already exists under currentThreadKey, that contact entry is
				// replaced by a Stranger profile for target, and the message goes into a fresh
				// unread conversation for target instead of conv.
				if (ConversationStore.getInstance().getConversation(currentThreadKey) != null) {
					ContactCache.getInstance().replaceContact(currentThreadKey, new UserProfile(target, UserRelation.Stranger));
					dispatchMessage(pair, new Conversation(target, ReadState.Unread));
				} else {
					if (conv.type == ConversationType.Nearby) { nearbyIds.add(target); }

					// A length above 13 means the colon plus at least 13 characters, and
					// substring(1, 14) reproduces the key parseWorldConversation looked up in
					// MessageCache.
					if (currentThreadKey.length() > 13) {
						String worldKey = currentThreadKey.substring(1, 14);
						AnonymousSentMessage worldMsg = MessageCache.getInstance().get(worldKey);

						if (worldMsg != null) {
							// re-add the user's own question as the first message of the new conversation
							ChatMessage sentMsg = new ChatMessage(target, worldMsg.text, worldMsg.timestamp,
								Perspective.Self, "", worldMsg.mediaType);
							BinaryData raw = worldMsg.fullImage;
							byte[] imageBytes = (raw == null) ? null : raw.getBytes();

							// The re-added question copies conv's type, topic, filters and archive
							// flag, but is marked Read and FirstAsk.
							Conversation sentConv = new Conversation(sentMsg.username, conv.type,
								ReadState.Read, AnswerState.FirstAsk, conv.kind, false,
								conv.filter, conv.scope, conv.archived);

							switch (worldMsg.mediaType) {
								case Image: {
									Bitmap bmp = (imageBytes == null) ? null : BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
									ConversationStore.getInstance().addImageMessage(sentMsg, sentConv, bmp, false);
									break;
								}
								case Text:
									ConversationStore.getInstance().addMessage(sentMsg, sentConv);
									break;
								case Audio: {
									// Audio bytes are read from the same fullImage field used for
									// images.
									MediaMessage mm = (imageBytes == null) ? null : new MediaMessage(worldMsg.imageUid, imageBytes, sentMsg.username, sentMsg.time, 0);
									ConversationStore.getInstance().addAudioMessage(sentMsg, sentConv, mm);
									break;
								}
								default:
									break;
							}
						}
					}

					dispatchMessage(pair, conv);
				}

				// Re-read after inserting, so later pairs in this array take the
				// existing-conversation branch.
				resolved = ConversationStore.getInstance().getConversation(target);

			} else {
				// A timestamp already in participantIds counts as stored and is skipped.
				if (resolved.participantIds.contains(timestamp)) { continue; }
				// Once 75 or more messages are held, anything older than the first one is dropped;
				// example: first stored time 1000 and incoming 900 is skipped.
				if (resolved.messages.size() >= 75 && resolved.messages.get(0).time > timestamp) { continue; }

				pair = FriendSyncer.getInstance().buildPulledMessage(text, timestamp, target);
				if (mediaType != MessageKind.Text && mediaType != MessageKind.Image && mediaType != MessageKind.Audio) {
					pair.first.mediaType = mediaType;
				}
				dispatchMessage(pair, resolved);
			}

			// Auto-save applies only to Friend conversations with image messages; the bitmap may
			// be null when auto-load is off.
			if (resolved.type == ConversationType.Friend
				&& pair.first.mediaType == MessageKind.Image
				&& UserPrefs.getInstance().cache.isAutoSavePhotoFriends()) {
				MediaCache2.getInstance().saveImageToGallery((Bitmap) pair.second, AppContext.SAVE_ALBUM);
			}

			// Sticker messages in unmuted conversations are marked seen immediately.
			if (ChatText.isStickerText(pair.first.text) && !resolved.muted) {
				ConversationStore.getInstance().markSeen(resolved.username);
			}

			// Reached only for stored pairs, so the method returns true when at least one pair was
			// stored.
			changed = true;
		}

		// All new Nearby targets from this array share one location request, sent after the loop.
		if (nearbyIds.size() > 0) {
			NearbyLocationsRequest geoTask = new NearbyLocationsRequest(nearbyIds);
			geoTask.setListener(null);
			geoTask.send();
		}

		return changed;
	}

	/**
	 * Each flag can only switch its badge on; nothing here clears a badge.
	 */
	private void applyPendingFlags() {
		if (askPending) {
			UserPrefs.getInstance().setBadgingAsk(true);
			ListenerHub.channelReply(ActionType.Ask, true);
		}
		if (answerPending) {
			UserPrefs.getInstance().setBadgingAnswer(true);
			ListenerHub.channelReply(ActionType.Answer, true);
		}
		if (socializePending) {
			UserPrefs.getInstance().setBadgingSocialize(true);
			ListenerHub.channelReply(ActionType.Socialize, true);
		}
		if (quietNotify) {
			UserPrefs.getInstance().setNewAnswerQuestion(true);
			ListenerHub.notificationEnable(true);
		}
	}

	/**
	 * notify starts true and is cleared when a thread or gift stores nothing; deanonymize
	 * processing first clears it, then sets it back when an update takes effect.
	 */
	public static class SyncResult {
		public boolean notify = true;
		public boolean worldAnswered = false;
		public boolean deanonymizeRequested = false;
		public boolean deanonymizeDismissed = false;
		public ActivityType notificationType = ActivityType.NormalMessage;
	}

	/**
	 * Synchronized because every helper reads and writes the shared instance fields, so two
	 * payloads must not interleave.
	 */
	public synchronized SyncResult parseSyncPayload(JSONObject root) throws JSONException {
		result = new SyncResult();
		askPending = false;
		answerPending = false;
		socializePending = false;
		quietNotify = false;
		currentThreadKey = "";

		// A null root returns a fresh result with notify true and touches nothing. Order matters:
		// friends come first, so messages from a friend's anonymous thread find the friend's name,
		// and processState sets quietNotify. A JSONException in any block leaves earlier blocks
		// applied, flags unapplied and the sync time unsaved.
		if (root != null) {
			if (root.has("f"))  { processFriendUpdates(root.getJSONObject("f")); }
			if (root.has("m"))  { processMessages(root.getJSONObject("m")); }
			if (root.has("ac")) { processActivity(root.getJSONObject("ac")); }
			if (root.has("s"))  { processState(root.getJSONObject("s")); }
			// The sync time is saved only after every earlier block finished without throwing.
			if (root.has("t"))  { UserPrefs.getInstance().setLastSyncTime(root.getLong("t")); }
			applyPendingFlags();
		}

		return result;
	}

	/**
	 * Each key is a raw thread key. A thread that stores nothing clears notify, and no later
	 * thread here sets it back. JSONObject key order is not guaranteed, so notificationType
	 * reflects the last thread iterated.
	 */
	private void processMessages(JSONObject block) throws JSONException {
		for (Iterator<String> keys = block.keys(); keys.hasNext(); ) {
			String threadKey = keys.next();
			JSONArray entries = block.getJSONArray(threadKey);

			Conversation conv = parseConversation(threadKey);
			if (conv == null) {
				result.notify = false;
				continue;
			}

			if (!storeMessages(entries, conv.username, conv, MessageKind.Text)) {
				result.notify = false;
				continue;
			}

			updateNotificationType(conv);
			// Marked unread only after new messages were actually stored.
			ConversationStore.getInstance().setReadState(conv.username, ReadState.Unread);
		}
	}

	private void updateNotificationType(Conversation conv) {
		// isOther is false for the conversation currently open, so no badge is raised for it.
		boolean isOther = !conv.username.equals(ConversationStore.getInstance().currentKey);

		switch (conv.type) {
			case DiscoverPrivateChatReceived:
			case DiscoverPrivateChatSent:
				result.notificationType = ActivityType.DiscoverPrivateChat;
				// Flags are assigned rather than OR-ed here, so the last thread of a category
				// decides the flag, including one set earlier by friend or deanonymize processing.
				socializePending = isOther;
				break;
			case Nearby:
				result.notificationType = ActivityType.Nearby;
				socializePending = isOther;
				break;
			case PulseConvo:
				result.notificationType = ActivityType.PulseConvo;
				socializePending = isOther;
				break;
			case TipsConvo:
				result.notificationType = ActivityType.TipsConvo;
				socializePending = isOther;
				break;
			case PonderConvo:
				result.notificationType = ActivityType.PonderConvo;
				socializePending = isOther;
				break;
			case Friend:
				result.notificationType = ActivityType.NormalMessage;
				socializePending = isOther;
				break;
			case FriendAnonymousSent:
			case FriendAnonymousRecived:
				result.notificationType = ActivityType.FriendAnonymousMessage;
				socializePending = isOther;
				break;
			case WorldAnonymousRecived:
				// A received world thread holding exactly one message counts as not yet answered;
				// any more counts as answered.
				if (ConversationStore.getInstance().getConversation(conv.username).messages.size() == 1) {
					result.notificationType = ActivityType.WorldAnonymousMessage_NotAnswered;
				} else {
					result.notificationType = ActivityType.WorldAnonymousMessage_Answered;
				}
				answerPending = isOther;
				break;
			case WorldAnonymousPulled:
				result.notificationType = ActivityType.WorldAnonymousMessage_Answered;
				answerPending = isOther;
				break;
			case WorldAnonymousSent:
				result.notificationType = ActivityType.WorldAnonymousMessage_Answered;
				askPending = isOther;
				break;
			default:
				break;
		}
	}

	private void processActivity(JSONObject activity) throws JSONException {
		// Runs in order: deanonymize updates, reactions, then gifts. A "gf" object must carry both
		// "log" and "all", or getJSONObject/getJSONArray throws.
		if (activity.has("da")) { processDeanonymizeUpdates(activity.getJSONArray("da")); }
		if (activity.has("rt")) { processReactions(activity.getJSONArray("rt")); }
		if (activity.has("gf")) {
			processGiftLog(activity.getJSONObject("gf").getJSONArray("log"));
			processAbilityCounts(activity.getJSONObject("gf").getJSONObject("all"));
		}
	}

	// Only the last 30 messages of a conversation are searched for the reacted message.
	private void processReactions(JSONArray reactions) throws JSONException {
		for (int i = 0; i < reactions.length(); i++) {
			// Each reaction arrives as a JSON-encoded string and is parsed separately.
			JSONObject entry = new JSONObject(reactions.getString(i));
			String threadKey = entry.getString("threadid");
			String msgHash = entry.getString("msgHash");
			int reactionCode = entry.getInt("react");

			Conversation conv = ConversationStore.getInstance().getConversation(threadKey);
			if (conv != null) {
				int scanLimit = 30;
				for (int idx = conv.messages.size() - 1; idx >= 0 && scanLimit > 0; idx--) {
					// Only the user's own messages are checked, by comparing the SHA-256 hex of
					// their text; the newest match wins and ends the scan.
					if (conv.messages.get(idx).speaker == Perspective.Self
						&& msgHash.equals(ContactCache.sha256Hex(conv.messages.get(idx).text))) {
						ConversationStore.getInstance().setMessageStatus(conv, idx, reactionCode);
						break;
					}
					scanLimit--;
				}
			}
		}
	}

	private void processFriendUpdates(JSONObject fList) throws JSONException {
		boolean dirty = FriendSyncer.getInstance().syncFriendUpdates(fList);
		// OR-ed in, but processMessages runs afterwards and may overwrite it through
		// updateNotificationType.
		socializePending = socializePending | dirty;
	}

	private void processState(JSONObject state) throws JSONException {
		UserProfile current = ContactCache.getInstance().getCurrentContact();
		// "p" and "a" are required; a missing key throws JSONException. "h" and "r" default to -1,
		// and that -1 is still saved as the last reputation.
		current.point = state.getInt("p");
		current.achievements = state.getLong("a");
		current.rank = state.has("h") ? state.getInt("h") : -1;
		current.trustLevel = state.has("r") ? state.getInt("r") : -1;
		ContactCache.getInstance().updateContact(current, false);

		UserPrefs.getInstance().setReputationLastSaved(current.trustLevel);
		// An "o" value of 1 means requested and -1 means dismissed; any other value sets neither.
		result.deanonymizeRequested = state.has("o") && state.getInt("o") == 1;
		result.deanonymizeDismissed = state.has("o") && state.getInt("o") == -1;
		quietNotify = state.has("nq") && state.getInt("nq") == 1;

		String[] metrics = new String[0];
		if (state.has("mc")) {
			// Only the first '_' token is used as usefulness; a non-numeric first token throws
			// NumberFormatException.
			metrics = state.getString("mc").split("_");
		}
		if (metrics.length > 0) {
			UserPrefs.getInstance().setUsefulness(Integer.parseInt(metrics[0]));
		}
	}

	private void processGiftLog(JSONArray gifts) throws JSONException {
		boolean anyNew = false;

		for (int i = 0; i < gifts.length(); i++) {
			JSONObject giftEntry = new JSONObject(gifts.getString(i));
			String stickerId = giftEntry.getString("id");
			long pickTime = giftEntry.getLong("t");
			String target = giftEntry.getString("threadid");
			// Rebuilds the gift as a one-pair (time, id) array so storeMessages can handle it like
			// a message.
			JSONArray asArray = new JSONArray("[" + pickTime + ", \"" + stickerId + "\"]");

			// The "x:x:" prefix places target in the third segment, where parseConversation reads
			// the thread id.
			Conversation conv = parseConversation("x:x:" + target);
			if (conv == null) {
				result.notify = false;
				continue;
			}

			if (!storeMessages(asArray, conv.username, conv, MessageKind.StickerGift)) {
				result.notify = false;
				continue;
			}

			// Each stored gift adds one StickerGift item for its sticker id.
			ShopInventory.getInstance().addItem(new ShopItem(stickerId, 100, 1, AbilityType.StickerGift), 1);

			if (conv.type == ConversationType.WorldAnonymousRecived
				|| conv.type == ConversationType.WorldAnonymousPulled
				|| conv.type == ConversationType.WorldAnonymousSent) {
				// Gifts in world threads add one to the third counter of today's stats.
				DayStatsTracker.getInstance().addToday(0, 0, 1);
			}

			updateNotificationType(conv);
			ConversationStore.getInstance().setReadState(conv.username, ReadState.Unread);
			anyNew = true;
		}

		if (anyNew) {
			// Called once per log when at least one gift was stored.
			ListenerHub.resetRun();
		}
	}

	private void processDeanonymizeUpdates(JSONArray updates) throws JSONException {
		// Stays false unless at least one update changes a conversation's request state.
		result.notify = false;

		for (int i = 0; i < updates.length(); i++) {
			JSONObject update = updates.getJSONObject(i);
			String targetKey = update.getString("id");
			int stateCode = update.getInt("s");

			Conversation conv = ConversationStore.getInstance().getConversation(targetKey);
			if (conv == null) { continue; }
			// Skipped: unknown conversations, codes outside the FriendRequestState range,
			// unchanged states, and conversations already Declined or Accepted, which are final.
			if (stateCode < 0 || stateCode >= FriendRequestState.values().length) { continue; }
			if (conv.sortOrder == FriendRequestState.values()[stateCode]) { continue; }
			if (conv.sortOrder == FriendRequestState.Declined
				|| conv.sortOrder == FriendRequestState.Accepted) { continue; }

			result.notify = true;
			// Only Accepted, Declined and PendingIn add a system message; other states just update
			// the stored state.
			switch (FriendRequestState.values()[stateCode]) {
				case Accepted: {
					ChatMessage m = new ChatMessage(conv.username, "☆Deanonymize Request Accepted☆", update.getLong("t"), Perspective.Other, "", MessageKind.Text);
					ConversationStore.getInstance().addMessage(m, conv);
					break;
				}
				case Declined: {
					ChatMessage m = new ChatMessage(conv.username, "☆Deanonymize Request Dismissed☆", update.getLong("t"), Perspective.Other, "", MessageKind.Text);
					ConversationStore.getInstance().addMessage(m, conv);
					break;
				}
				case PendingIn: {
					ChatMessage m = new ChatMessage(conv.username, "☆Deanonymize Requested☆", update.getLong("t"), Perspective.Other, "", MessageKind.Text);
					ConversationStore.getInstance().addMessage(m, conv);
					break;
				}
				default:
					break;
			}

			// OR-ed so several updates in one payload accumulate their badges.
			askPending = askPending | (conv.type == ConversationType.WorldAnonymousSent);
			answerPending = answerPending
				| (conv.type == ConversationType.WorldAnonymousRecived)
				| (conv.type == ConversationType.WorldAnonymousPulled);

			ConversationStore.getInstance().setRequestState(conv.username, FriendRequestState.values()[stateCode]);
			ConversationStore.getInstance().setReadState(conv.username, ReadState.Unread);
		}
	}

	private void processAbilityCounts(JSONObject data) throws JSONException {
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String code = keys.next();
			AbilityType at = ShopInventory.abilityForCode(code);

			// Sticker gift counts replace the stored item through putItem, unlike the gift log,
			// which adds to it.
			if (at == AbilityType.StickerGift) {
				ShopItem item = new ShopItem(code, 0, data.getInt(code),
					AbilityType.StickerGift);
				ShopInventory.getInstance().putItem(item);
				continue;
			}

			// Within each ability type, only the codes "0200", "0300" and "0400" change anything;
			// other codes are skipped.
			if (ShopInventory.abilityForCode(code) == AbilityType.QuestionAbility) {
				if (code.equals("0200")) {
					// pad or trim the sent-question list so its size follows the server's count
					int gap = 4 + data.getInt(code) - UserPrefs.getInstance().getSentQuestions().size();
					// Example: server count 3 and list size 5 give gap 2, adding placeholders
					// Integer.MIN_VALUE and MIN_VALUE+1. Count 0 and size 6 give gap -2, removing
					// the two oldest entries.
					if (gap > 0) {
						ArrayList<String> q = UserPrefs.getInstance().getSentQuestions();
						for (int j = 0; j < gap; j++) {
							q.add(String.valueOf(Integer.MIN_VALUE + j));
						}
						UserPrefs.getInstance().setSentQuestions(q);
					} else if (gap < 0) {
						ArrayList<String> qr = UserPrefs.getInstance().getSentQuestions();
						// Trimming stops at one entry, so the list never becomes empty here.
						for (int k = 0; k < Math.abs(gap) && qr.size() > 1; k++) {
							qr.remove(0);
						}
						UserPrefs.getInstance().setSentQuestions(qr);
						// Two or fewer entries left after trimming resets the thanked count to 5.
						if (qr.size() <= 2) { UserPrefs.getInstance().setThankedCount(5); }
					}
				}
				continue;
			}

			if (ShopInventory.abilityForCode(code) == AbilityType.PulseAbility) {
				if (code.equals("0300")) {
					UserPrefs.getInstance().setPulseLimit(data.getInt(code));
				}
				continue;
			}

			if (ShopInventory.abilityForCode(code) == AbilityType.PonderAbility
				&& code.equals("0400")) {
				UserPrefs.getInstance().setPonderLimit(data.getInt(code));
			}
		}
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls share one
	 * object.
	 */
	public static synchronized SyncProcessor getInstance() {
		if (instance == null) {
			instance = new SyncProcessor();
		}
		return instance;
	}
}
