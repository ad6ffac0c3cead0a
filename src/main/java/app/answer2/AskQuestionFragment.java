/*
 * Drives a screen where the user posts a question as text, photo or voice clip to a world-wide
 * anonymous feed, above a list of the questions already sent. Text goes from the send button or
 * keyboard action through submitText, which validates it, reads the chosen category and the
 * optional gender, age and profile-photo filters, and then either stores it locally only or hands
 * it to sendTextQuestion. Media starts at sendQuestion, which opens a picker popup: camera and
 * gallery results arrive in onActivityResult and pass through a caption screen before
 * sendImageQuestion, while voice clips return through onMediaRecorded into sendAudioQuestion. The
 * filter bitmask, the filtering switch, the link-reminder flag and the camera URI are kept across
 * recreation through the instance-state bundle, and the static draft text is kept through onPause.
 * Sent questions can also be edited from the context menu, which leads to onSubmit and an edit
 * task.
 */
package app.answer2;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.MessageCache;
import app.cache.UiUtils;
import app.data.ChatMessage;
import app.data.Conversation;
import app.data.Result;
import app.data.MediaMessage;
import app.messaging2.AttachmentPickerAdapter;
import app.messaging2.BaseListAdapter;
import app.messaging2.ConversationListFragment;
import app.model.ActionType;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ReadState;
import app.model.TopicCategory;
import app.network.EditQuestionTask;
import app.network.SendAudioMessage;
import app.network.SendMessageTask;
import app.network.SendPhotoTask;
import app.settings.UserPrefs;
import app.voicerecord.AudioProcessor;
import app.voicerecord.AudioRecordSheet;
import app.voicerecord.ErrorListener;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialEditDialog;
import co.ralvovel.ralvovel.ui.caption.ImageCaptionActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.expanded_conversation_list.ExpandedMultipleMessagesActivity;
import co.ralvovel.ralvovel.ui.more.shop.ShopActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;
import co.ralvovel.ralvovel.ui.questions.CategoryLayoutManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Header-based list fragment: the category grid, filter panel and input row live in one header
 * view, so list positions run one ahead of adapter positions.
 */
public class AskQuestionFragment extends ConversationListFragment implements ListenerHub.ToggleHandler, SocialEditDialog.EditSubmitListener, ErrorListener {

	/**
	 * Static, so a typed draft outlives this instance; onPause and onSaveInstanceState write it,
	 * setupInputViews restores it, and each send path clears it so the next screen starts empty.
	 */
	private static String draftText = "";
	/**
	 * String form of the FileProvider URI handed to the camera; it is saved in the bundle so the
	 * request-8 result can still decode the photo if the fragment is recreated while the camera
	 * app is open.
	 */
	private String capturedPhotoPath;
	/**
	 * Set the first time link-only text is rejected, so the reminder dialog appears once and the
	 * same text passes on the next try.
	 */
	private boolean linkPrompted;
	private boolean filteringOn;
	/**
	 * Bitmask behind the filter panel, as read in setupFilterViews: 1 male, 2 female, 4 below 20s,
	 * 8 in 20s, 16 above 20s, 32 self photo, 64 anonymous.
	 */
	private int filterFlags;
	/**
	 * Anchor for the media popup; stays null until setupInputViews runs, and sendQuestion shows no
	 * popup without it.
	 */
	private View mediaButton;

	/**
	 * Handles a tap on a sent question: the header occupies list position 0, so the adapter item
	 * is read at position - 1, and a null item, for example from a tap on the header itself, does
	 * nothing.
	 */
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListView lv = (ListView)parent;
		final HeaderViewListAdapter qadapter = (HeaderViewListAdapter)lv.getAdapter();
		final ConversationAdapter adapter = (ConversationAdapter)qadapter.getWrappedAdapter();
		final Conversation item = adapter.getItem(position - 1);

		//Clear the Ask badge once an item is clicked
		if(UserPrefs.getInstance().isBadgingAsk()) {
			UserPrefs.getInstance().setBadgingAsk(false);
			ListenerHub.channelReply(ActionType.Ask, false);
		}

		if (item != null) {

			// All sent conversations sharing this key are fetched so the tap can choose between a
			// single conversation and the grouped list.
			final String havenPeerId = ChatText.sliceAfterColon(item.username);
			final List<Conversation> conversationsWithPeer = ConversationStore.getInstance().getSentConversations(havenPeerId);

			//If there is only one message from the peer, directly open conversation view
			if (conversationsWithPeer.size() == 1) {
				//Mark the conversation as read and open it
				ConversationStore.getInstance().setReadState(item.username, ReadState.Read);
				// Exactly one match opens that conversation directly after marking it read; zero
				// or several matches take the else branch and open the expanded list instead.
				startActivity(ConvoViewWorldActivity.createIntent(getContext(), item.username));
			} else {
				//If there is more than one message from the person,
				// launch the expanded conversation list view
				Intent intent = ExpandedMultipleMessagesActivity.createIntent(getActivity(), havenPeerId, true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Positive-button handler of the missing-profile-image dialog built in checkProfileImage.
	 */
	private void openProfileEdit(DialogInterface dialog, int which) {
		startActivity(ProfileEditActivity.createIntent(getActivity()));
	}

	/**
	 * The field is cleared only when submitText reports the text was taken; rejected text stays so
	 * the user can correct it.
	 */
	private void sendDraftText(EditText inputText, View v) {
		if (submitText(inputText.getText().toString().trim()))
			inputText.setText("");
	}

	/**
	 * Opens the shop on its Ability category when the question-limit view is tapped.
	 */
	private void openShop(View v) {
		startActivity(ShopActivity.createIntent(getActivity(), ShopActivity.Category.Ability));
	}

	/**
	 * Refreshes the wrapped adapter first so the list and the store agree, then shows the empty
	 * view only when the store holds no sent keys.
	 */
	private void updateEmptyView() {
		final HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) messageList.getAdapter();
		final BaseListAdapter myAdapter = (BaseListAdapter) headerListAdapter.getWrappedAdapter();
		myAdapter.refresh();

		int convCount = ConversationStore.getInstance().getSentKeyCount();
		if (convCount == 0) {
			// The 224 dp top padding pushes the empty message below the header that shares the
			// list.
			emptyView.setPadding(0, MediaCache2.dpToPx(getResources(), 224), 0, 0);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void scrollToTop() {
		messageList.smoothScrollToPosition(0);
	}

	/**
	 * Flips the filter panel; a LayoutTransition is attached just before showing so the reveal
	 * animates, and removed before hiding so the panel disappears at once.
	 */
	private void toggleFilter(View view) {
		if (!filteringOn) {
			((ViewGroup)getView().findViewById(R.id.categoriesLayout)).setLayoutTransition(new LayoutTransition());
			getView().findViewById(R.id.viewFilter).setVisibility(View.VISIBLE);
		}
		else {
			((ViewGroup)getView().findViewById(R.id.categoriesLayout)).setLayoutTransition(null);
			getView().findViewById(R.id.viewFilter).setVisibility(View.GONE);
		}

		// The flag flips after the views change, so the branch above reads the state from before
		// this tap.
		filteringOn = !filteringOn;
	}

	private void updateHeaderVisibility() {
		//Hide the button when the list is empty and its tag is not "1"
		final HeaderViewListAdapter lvAdapter = (HeaderViewListAdapter) messageList.getAdapter();
		final ListAdapter convoAdapter = lvAdapter.getWrappedAdapter();
		// Example: an empty adapter (count 0) and a tag of "0" give state true and hide the
		// button; tag "1" keeps it visible even when the list is empty.
		boolean state = (convoAdapter.getCount() <= 0) && !(searchFab.getTag().equals("1"));
		searchFab.setVisibility((state) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rebuilds the checked state of every filter control from filterFlags, so a restored bitmask
	 * is reflected on screen; the default 0x7FFFFFDF checks all five boxes and Anonymous but not
	 * Self.
	 */
	private void setupFilterViews(View view) {
		final View.OnClickListener filterClickListener = filterClickListener();
		final View.OnClickListener filterRadioListener = filterRadioListener();

		final CheckBox male = view.findViewById(R.id.chkMale);
		male.setChecked((filterFlags & 1) == 1);
		male.setOnClickListener(filterClickListener);

		final CheckBox female = view.findViewById(R.id.chkFemale);
		female.setChecked((filterFlags & 2) == 2);
		female.setOnClickListener(filterClickListener);

		final CheckBox below20s = view.findViewById(R.id.chkBelow20s);
		below20s.setChecked((filterFlags & 4) == 4);
		below20s.setOnClickListener(filterClickListener);

		final CheckBox s20s = view.findViewById(R.id.chk20s);
		s20s.setChecked((filterFlags & 8) == 8);
		s20s.setOnClickListener(filterClickListener);

		final CheckBox above20s = view.findViewById(R.id.chkAbove20s);
		above20s.setChecked((filterFlags & 16) == 16);
		above20s.setOnClickListener(filterClickListener);

		final RadioButton self = view.findViewById(R.id.radioSelf);
		self.setChecked((filterFlags & 32) == 32);
		self.setOnClickListener(filterRadioListener);

		final RadioButton anon = (RadioButton) view.findViewById(R.id.radioAnon);
		anon.setChecked((filterFlags & 64) == 64);
		anon.setOnClickListener(filterRadioListener);

		// The panel's visibility follows filteringOn, so a restored fragment with filtering on
		// shows the panel open.
		if (filteringOn)
			view.findViewById(R.id.viewFilter).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.viewFilter).setVisibility(View.GONE);
	}

	/**
	 * Wires the input row; the draft is restored before the send button's enabled state is
	 * computed, so a restored draft leaves the button enabled.
	 */
	private void setupInputViews(View view) {
		final EditText inputText = (EditText) view.findViewById(R.id.inputText);
		inputText.setOnTouchListener(this);
		inputText.setOnEditorActionListener(editorActionListener());
		inputText.addTextChangedListener(draftTextWatcher(inputText));
		// An empty draft is skipped so the field keeps whatever the layout already holds.
		if (!draftText.isEmpty())
			inputText.setText(draftText);

		view.findViewById(R.id.btnMedia).setOnClickListener(mediaClickListener());
		this.mediaButton = view.findViewById(R.id.btnMedia);

		final View btnSend = view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener((v) -> sendDraftText(inputText, v));
		// The button starts disabled for empty text; draftTextWatcher keeps it in step as the user
		// types.
		btnSend.setEnabled(inputText.getText().length() > 0);

		view.findViewById(R.id.questionLimit).setOnClickListener((v) -> openShop(v));
	}

	/**
	 * Each of these small factories returns a method reference so the listeners share this
	 * fragment's state.
	 */
	private View.OnClickListener filterClickListener() {
		return this::toggleFilterBit;
	}

	private TextView.OnEditorActionListener editorActionListener() {
		return this::onEditorAction;
	}

	private AdapterView.OnItemClickListener itemClickListener() {
		return this::onItemClick;
	}

	/**
	 * The lambda captures the popup so a choice can dismiss it before starting the camera, gallery
	 * or recorder.
	 */
	private AdapterView.OnItemClickListener popupItemListener(PopupWindow popup) {
		return (parent, view, pos, id) -> onPopupItemClick(popup, parent, view, pos, id);
	}

	private View.OnClickListener filterRadioListener() {
		return this::selectRadio;
	}

	//Called once ImageCaptionActivity returns the confirmed image and its caption
	private void sendImageQuestion(Bitmap bitmap, String caption, TopicCategory category, GenderFilter gender, AgeRange age, boolean useProfilePhoto) {
		((EditText) this.getView().findViewById(R.id.inputText)).setText("");
		final long messageTimestamp = ChatText.nowMillis();

		//fileName includes account id, message type,  epoch time, and caption
		final String plainFileName = String.format(Locale.getDefault(),"%s%c%d", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Image), messageTimestamp);
		// The stored message name appends "@" and the caption to the plain name; the send task
		// gets the plain name and the caption separately.
		final String fileName = String.format(Locale.getDefault(),"%s@%s", plainFileName, caption);

		// Using the timestamp after a colon as the peer id gives each new question its own key.
		final String havenPeerId = ":" + messageTimestamp;
		// Example: timestamp 1000, category ordinal 3, gender ordinal 1, age ordinal 0 and no
		// profile photo give ":1000_0_2_0_1_0_0"; the category field is one less than the ordinal,
		// and the same layout is built by the text and audio paths.
		final String questionKey = havenPeerId + "_" + 0 + "_" + (category.ordinal() - 1) + "_" + 0
				+ "_" + gender.ordinal() + "_" + age.ordinal() + ((useProfilePhoto)? "_1" : "_0");

		// Stored with status "Sending" and added to the store before the upload, so the
		// conversation screen opened below already has the message.
		final ChatMessage newMessage = new ChatMessage(questionKey, fileName, messageTimestamp, Perspective.Self, "Sending", MessageKind.Image);
		final Conversation newConversation = new Conversation(newMessage.username, ConversationType.WorldAnonymousSent, ReadState.Read, AnswerState.FirstAsk, category, false, gender, age, useProfilePhoto);
		ConversationStore.getInstance().addImageMessage(newMessage, newConversation, bitmap, true);
		SendPhotoTask sendTask = new SendPhotoTask(bitmap, plainFileName, havenPeerId, caption, 0, AnswerState.FirstAsk, category, gender, age, useProfilePhoto);

		// Only failures are reported, as a long toast; success needs no extra step here.
		sendTask.setListener(new SendPhotoTask.SendPhotoListener() {
			@Override public void onError(String message) {
				UiUtils.showToast(getActivity(), message, Toast.LENGTH_LONG);
			}

			@Override public void onDone() {
				//No op at this time
			}
		});
		// The conversation screen opens right after send() is called, without waiting for the
		// listener.
		sendTask.send();

		//Launch the conversation view for the recently sent message
		startActivity(ConvoViewWorldActivity.createIntent(getActivity(), questionKey));
	}

	/**
	 * Creates the local copy of a text question, starts its upload, and opens its conversation
	 * screen.
	 */
	private void sendTextQuestion(String text, TopicCategory category, GenderFilter gender, AgeRange age, boolean useProfilePhoto) {
		draftText = "";

		//Create an id from the current time for the messages being handled here
		final long messageTimestamp = ChatText.nowMillis();
		final String havenPeerId = ":" + messageTimestamp;
		final String questionKey = havenPeerId + "_" + 0 + "_" + (category.ordinal() - 1) + "_" + 0
				+ "_" + gender.ordinal() + "_" + age.ordinal() + ((useProfilePhoto)? "_1" : "_0");

		// Unlike the image and audio paths, no timestamp is passed to the message constructor.
		final ChatMessage newMessage = new ChatMessage(questionKey, text, Perspective.Self, "Sending", MessageKind.Text);
		final Conversation newConversation = new Conversation(newMessage.username, ConversationType.WorldAnonymousSent, ReadState.Read, AnswerState.FirstAsk, category, false, gender, age, useProfilePhoto);
		ConversationStore.getInstance().addMessage(newMessage, newConversation);

		// Same routing values as the local copy: the timestamp peer id, answer state FirstAsk and
		// the filter choices.
		SendMessageTask sendTask = new SendMessageTask(havenPeerId, text, 0, AnswerState.FirstAsk, category, gender, age, useProfilePhoto);
		sendTask.setCallback(new SendMessageTask.SendMessageListener() {
			@Override public void onError(String message) {
				UiUtils.showToast(getActivity(), message, android.widget.Toast.LENGTH_LONG);
			}

			@Override public void onDone() {
				//No op at this time
			}
		});
		sendTask.send();
		startActivity(ConvoViewWorldActivity.createIntent(getActivity(), questionKey));
	}

	/**
	 * Returns false silently for null or empty text, and with a dialog for text under 25
	 * characters, e.g. a 10-character question. Link-only text fails only while showLinkReminder
	 * still returns true, which is once, so resubmitting the same text passes.
	 */
	private boolean validateText(String text) {
		if (text == null || text.isEmpty())
			return false;
		else if (text.length() < 25) {
			final String tooShort = getResources().getString(R.string.tooshort);
			final String tooShortDetail = getResources().getString(R.string.tooshortdetail);
			UiUtils.showInfoDialog(getActivity(), tooShort, tooShortDetail);
			return false;
		}
		else if (MessageCache.getInstance().isLinkOnly(text) && showLinkReminder())
			return false;
		else
			return true;
	}

	/**
	 * Returns true when the text was consumed, stored or sent, so the caller clears the input;
	 * false leaves the input untouched.
	 */
	private boolean submitText(String text) {
		if (!validateText(text))
			return false;

		//Read the selected category and the filter options
		final RecyclerView recyclerView = (RecyclerView)this.getView().findViewById(R.id.gridCategories);
		CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
		// The category comes from the grid's selected item, so the grid must already be set up in
		// onCreateView.
		TopicCategory category = adapter.getSelectedItem().category;

		AgeRange age = buildAgeFilter();
		GenderFilter gender = buildGenderFilter();
		boolean useProfilePhoto = checkProfileImage();
		// The age and gender builders return null after showing their own dialog, and
		// checkProfileImage has already offered the profile editor, so this return adds no message
		// of its own.
		if (filteringOn && (gender == null || age == null || (useProfilePhoto && ContactCache.getInstance().getCurrentContact().image == null)))
			return false;

		//Link-only text from accounts with a reputation below 120 is flagged
		boolean doKarmaHit = MessageCache.getInstance().isLinkOnly(text);
		// Both conditions must hold: link-only text from an account with 119 points is flagged,
		// while the same text at 120 points or more is sent.
		doKarmaHit = (ContactCache.getInstance().getCurrentContact().point < 120) && doKarmaHit;

		//Check whether the text duplicates one of the listed conversations
		ListView peerList = messageList;
		HeaderViewListAdapter hFooterAdapter = (HeaderViewListAdapter)peerList.getAdapter();
		ConversationAdapter cAdapter = (ConversationAdapter)hFooterAdapter.getWrappedAdapter();
		List<Conversation> currentConversations = cAdapter.getConversations();
		// Duplicates are checked against the conversations in the current adapter, which after a
		// search or favorites switch is a filtered set.
		boolean doOpenHit = MessageCache.getInstance().isDuplicateMessage(text, currentConversations);

		//Flagged or duplicate text is only stored locally and not sent
		if ((doKarmaHit) || (doOpenHit)) {
			// This writes the static field shared by every instance, not a per-instance copy.
			this.draftText = "";
			//Create an id from the current time for the messages being handled here
			final long messageTimestamp = ChatText.nowMillis();
			final String havenPeerId = ":" + messageTimestamp;
			final String questionKey = havenPeerId + "_" + 0 + "_" + (category.ordinal() - 1) + "_" + 0
					+ "_" + gender.ordinal() + "_" + age.ordinal() + ((useProfilePhoto)? "_1" : "_0");

			// Status is empty rather than "Sending", and no send task is created, so this copy
			// exists only in the local store.
			final ChatMessage newMessage = new ChatMessage(questionKey, text, Perspective.Self, "", MessageKind.Text);
			final Conversation newConversation = new Conversation(newMessage.username, ConversationType.WorldAnonymousSent, ReadState.Read, AnswerState.FirstAsk, category, false, gender, age, useProfilePhoto);

			ConversationStore.getInstance().addMessage(newMessage, newConversation);
			startActivity(ConvoViewWorldActivity.createIntent(getActivity(), questionKey));
		}
		else {
			// Padding and case normalization are applied only here, after validation and the flag
			// checks ran on the trimmed raw text.
			this.sendTextQuestion(ChatText.normalizeCase(ChatText.padSpecialText(text)), category, gender, age, useProfilePhoto);
		}

		return true;
	}

	/**
	 * The send button is looked up on each change instead of cached, and the null checks cover
	 * edits arriving after the view is gone.
	 */
	private TextWatcher draftTextWatcher(EditText inputText) {
		return new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (AskQuestionFragment.this.getView() != null) {
					View btnSend = AskQuestionFragment.this.getView().findViewById(R.id.btnSend);
					if (btnSend != null)
						btnSend.setEnabled(inputText.getText().length() > 0);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//No op at this time
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//No op at this time
			}
		};
	}

	/**
	 * XOR with the tag's integer flips one bit; each checkbox tag must hold the bit
	 * setupFilterViews tests for that box, or the panel and the mask drift apart.
	 */
	private void toggleFilterBit(View v) {
		CheckBox checkBox = (CheckBox) v;
		filterFlags ^= Integer.parseInt((String) checkBox.getTag());
	}

	/**
	 * For the Send action the event is consumed even when submitText rejects the text, so the
	 * keyboard does not act on it; any other action returns false and is left to the default
	 * handling.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			if (submitText(v.getText().toString().trim()))
				v.setText("");

			return true;
		}

		return false;
	}

	private View.OnClickListener mediaClickListener() { return this::onMediaClick; }

	/**
	 * Both radio bits are cleared before setting the tapped one, so at most one of 32 and 64 is
	 * set, mirroring the radio group.
	 */
	private void selectRadio(View v) {
		RadioButton button = (RadioButton) v;

		filterFlags &= ~32;
		filterFlags &= ~64;
		filterFlags |= Integer.parseInt((String) button.getTag());
	}

	/**
	 * Position 0 takes a photo, 1 picks from the gallery, 2 records audio; each runs only when the
	 * permission helper returns true, otherwise the grant result returns through
	 * onRequestPermissionsResult with code 22 or 24.
	 */
	private void onPopupItemClick(PopupWindow popup, AdapterView<?> parent, View v, int pos, long id) {
		popup.dismiss();
		if (pos == 0) {
			if (UiUtils.requestPermissionsIfNeeded(getActivity(),this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22)) {
				try {
					final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// An empty child name makes the File point at the temp path itself, which
					// becomes the camera's output target.
					File photoFile = new File(MediaCache2.getTempPath("jpg"), "");
					Uri photoURI = FileProvider.getUriForFile(getActivity(), "co.ralvovel.ralvovel.fileprovider", photoFile);
					// Kept as a string so it can go into the bundle and be parsed back when
					// request 8 returns.
					capturedPhotoPath = photoURI.toString();
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Request code 8 marks the camera result in onActivityResult; any exception
					// while preparing the capture ends in a short toast.
					startActivityForResult(captureIntent, 8);
				} catch (Exception ex) {
					UiUtils.showToast(getActivity(), "Failed to take photo", Toast.LENGTH_SHORT);
				}
			}
		}
		else if (pos == 1) {
			if (UiUtils.requestPermissionsIfNeeded(getActivity(),this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22)) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				photoPickerIntent.putExtra("return-data", true);
				photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 9 marks the gallery result; the chooser wraps the pick intent.
				startActivityForResult(Intent.createChooser(photoPickerIntent, "Select photo"), 9);
			}
		}
		else if (pos == 2) {
			if (UiUtils.requestPermissionsIfNeeded(getActivity(),this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},24)) {

				String text = ((EditText)getView().findViewById(R.id.inputText)).getText().toString();
				// The current input becomes the recording's caption, cut to maxCaptionLength
				// characters, e.g. a limit of 100 keeps the first 100.
				if (text.length() > getResources().getInteger(R.integer.maxCaptionLength))
					text = text.substring(0, getResources().getInteger(R.integer.maxCaptionLength));

				// The sheet receives this fragment, through which it reaches onMediaRecorded and
				// onError.
				AudioRecordSheet sheet = new AudioRecordSheet(this);
				Bundle arguments = new Bundle();
				arguments.putString("caption", text);
				arguments.putBoolean("beepEnabled", true);
				arguments.putBoolean("captionRequired", true);
				sheet.setArguments(arguments);
				sheet.show(getActivity().getSupportFragmentManager(), "VoiceSenderDialog");
			}
		}
	}

	private void onMediaClick(View v) {
		sendQuestion();
	}

	/**
	 * Callback from the recorder: reads the selected category and, when filtering is on, rebuilds
	 * the filters; the profile photo is used only when the account actually has an image.
	 */
	@Override
	public void onMediaRecorded(String fileName, int le, String caption) {
		RecyclerView recyclerView = getView().findViewById(R.id.gridCategories);
		CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
		TopicCategory category = adapter.getSelectedItem().category;

		if (filteringOn) {
			GenderFilter gender = buildGenderFilter();
			AgeRange age = buildAgeFilter();
			boolean useProfilePhoto = checkProfileImage() && ContactCache.getInstance().getCurrentContact().image != null;
			sendAudioQuestion(MediaCache2.readAudioFile(fileName), le, caption, category, gender, age, useProfilePhoto);
		}
		else
			sendAudioQuestion(MediaCache2.readAudioFile(fileName), le, caption, category, GenderFilter.All, AgeRange.All, false);

		// The recording is discarded after its bytes have been read, including when
		// sendAudioQuestion returns early on empty bytes.
		AudioProcessor.discardRecording(fileName, getActivity());
	}

	/**
	 * Returns true only the first time, after showing the dialog; the flag is kept in the bundle,
	 * so recreation does not show it again.
	 */
	protected boolean showLinkReminder() {
		if (linkPrompted)
			return false;

		linkPrompted = true;
		UiUtils.showInfoDialog(this.getActivity(), "Link Reminder", "Be sure to include as much detail about the link and where" +
					" it takes users, otherwise your Question could mistakenly be marked as Spam.");
		return true;
	}

	/**
	 * Returns All when filtering is off, All when every age box is set, the matching range for one
	 * or two boxes, and null after a dialog when none is set. Example: bits 4 and 16 set, 8 clear
	 * give Below20s_Above20s.
	 */
	private AgeRange buildAgeFilter() {
		if (!this.filteringOn)
			return AgeRange.All;

		//First, derive the age range to which the posts must belong too in order to be delivered.
		AgeRange age = AgeRange.All;
		// Only when at least one age bit is clear is a narrower range picked; all three set skips
		// this block and leaves All.
		if (((filterFlags & 4) != 4) || ((filterFlags & 8) != 8) || ((filterFlags & 16) != 16)) {
			if (((filterFlags & 4) == 4) && ((filterFlags & 8) == 8))
				age = AgeRange.Below20s_20s;
			else if (((filterFlags & 4) == 4) && ((filterFlags & 16) == 16))
				age = AgeRange.Below20s_Above20s;
			else if (((filterFlags & 8) == 8) && ((filterFlags & 16) == 16))
				age = AgeRange.In20s_Above20s;
			else if ((filterFlags & 4) == 4)
				age = AgeRange.Below20s;
			else if ((filterFlags & 8) == 8)
				age = AgeRange.In20s;
			else if ((filterFlags & 16) == 16)
				age = AgeRange.Above20s;
			else {
				UiUtils.showInfoDialog(getActivity(), "Invalid Age Group", "Please select " +
									"a valid age group, or turn filtering off");
				return null;
			}
		}

		return age;
	}

	/**
	 * Both gender bits, or filtering off, give All; exactly one bit picks that gender; neither bit
	 * shows a dialog and returns null.
	 */
	private GenderFilter buildGenderFilter() {
		if (!this.filteringOn)
			return GenderFilter.All;

		//Figure out the gender to which the message must belong too
		GenderFilter gender = GenderFilter.All;
		if (((filterFlags & 1) != 1) || ((filterFlags & 2) != 2)) {
			if ((filterFlags & 1) == 1)
				gender = GenderFilter.Male;
			else if ((filterFlags & 2) == 2)
				gender = GenderFilter.Female;
			else {
				UiUtils.showInfoDialog(getActivity(), "Invalid Gender", "Please select " +
											"a valid gender, or turn filtering off");
				return null;
			}
		}

		return gender;
	}

	/**
	 * Returns the Self bit even when no profile image exists, after offering the profile editor;
	 * callers check the image themselves before relying on the result.
	 */
	private boolean checkProfileImage() {
		if (!this.filteringOn)
			return false;

		boolean useProfilePhoto = (filterFlags & 32) == 32;
		if (useProfilePhoto && ContactCache.getInstance().getCurrentContact().image == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			final AlertDialog dialog = dlg.create();
			dialog.setTitle("No profile image");
			dialog.setMessage("You don't have a profile image setup yet, would you like to update your profile?");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (android.os.Message)null);
			// The cast to Message selects the setButton overload for the negative button, while Ok
			// opens the profile editor.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", this::openProfileEdit);
			dialog.show();
		}

		return useProfilePhoto;
	}

	/**
	 * Public so the filter toggle can be wired onto any root containing the filter view.
	 */
	public void setupFilterButton(View root) {
		root.findViewById(R.id.filter).setOnClickListener(this::toggleFilter);
	}

	/**
	 * Leaving search swaps in a fresh adapter over the default result set and resets the favorite
	 * icon.
	 */
	@Override
	protected void cancelSearch() {
		setFavoriteIcon(false);

		//Show the default list
		messageList.setAdapter(new ConversationAdapter(getActivity(),
				new Result()));
	}

	/**
	 * Favorites mode uses a result built with true and no search text.
	 */
	@Override
	protected void toggleFavorites() {
		setFavoriteIcon(true);
		messageList.setAdapter(new ConversationAdapter(getActivity(),
				new Result(true, null)));
	}

	/**
	 * Null or empty text clears the key search and shows the unfiltered list, while any other text
	 * becomes the search term.
	 */
	@Override
	protected void search(String text) {
		boolean isKeySearch = (text != null && !text.isEmpty());
		setFavoriteIcon(isKeySearch);

		//Update the message list view to show filtered content
		messageList.setAdapter(new ConversationAdapter(getActivity(),
				new Result(false, (isKeySearch ? text : null))));
	}

	/**
	 * Refreshes the empty view only while the store's ready flag is false; runOnUiThread moves the
	 * view work onto the main thread, and the null checks skip calls arriving while detached.
	 */
	@Override
	public void on() {
		if (getView() != null && getActivity() != null && messageList != null && !ConversationStore.getInstance().ready)
			getActivity().runOnUiThread(this::updateEmptyView);
	}

	/**
	 * Scrolls back to the top on the main thread when the view and list exist.
	 */
	@Override
	public void off() {
		if (getActivity() != null && getView() != null && messageList != null)
			getActivity().runOnUiThread(this::scrollToTop);
	}

	/**
	 * Error callback for the voice recorder, shown as a short toast with a "Failed: " prefix.
	 */
	@Override
	public void onError(String message) {
		UiUtils.showToast(getActivity(), "Failed: " + message, Toast.LENGTH_SHORT);
	}

	/**
	 * Edits a sent question: the new text is normalized first, then validated, and sent only when
	 * it differs from the stored first message; the progress dialog is closed in both callbacks.
	 */
	@Override
	public void onSubmit(String pid, String msg) {
		String text = ChatText.normalizeCase(ChatText.padSpecialText(msg));
		Conversation processor = ConversationStore.getInstance().getConversation(pid);
		if (processor != null && processor.messages.size() > 0) {
			String value = processor.messages.get(0).text;
			if (validateText(text) && !(text.equals(value))) {
				final DelayedProgressDialog dialog = new DelayedProgressDialog();
				dialog.show(getActivity().getSupportFragmentManager(), this.toString());
				EditQuestionTask task = new EditQuestionTask(pid, text);
				task.setCallback(new EditQuestionTask.EditQuestionCallback() {
					public void onEdited() {
						dialog.finishProgress();
					}

					public void onError(String errMessage) {
						dialog.finishProgress();
						UiUtils.showToast(getActivity(), errMessage, Toast.LENGTH_SHORT);
					}
				});

				task.send();
			}
		}
	}

	/**
	 * Empty or null audio returns before anything is cleared or stored; otherwise naming and the
	 * question key follow the same layout as the image path, with the audio type marker.
	 */
	protected void sendAudioQuestion(byte[] bytes, int level, String caption, TopicCategory category, GenderFilter gender, AgeRange age, boolean useProfilePhoto) {
		if (bytes == null || bytes.length == 0)
			return;

		//fileName includes account id, message type,  epoch time
		((EditText)getView().findViewById(R.id.inputText)).setText("");
		final long messageTimestamp = ChatText.nowMillis();
		final String plainFileName = String.format(Locale.getDefault(),"%s%c%d", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Audio), messageTimestamp);
		final String fileName = String.format(Locale.getDefault(),"%s@%s", plainFileName, caption);

		final String havenPeerId = ":" + messageTimestamp;
		final String questionKey = havenPeerId + "_" + 0 + "_" + (category.ordinal() - 1) + "_" + 0
								+ "_" + gender.ordinal() + "_" + age.ordinal() + ((useProfilePhoto)? "_1" : "_0");

		// One MediaMessage carries the bytes and level to both the local store and the upload
		// task.
		MediaMessage message = new MediaMessage(plainFileName, bytes, questionKey, messageTimestamp, level);
		final ChatMessage newMessage = new ChatMessage(questionKey, fileName, messageTimestamp, Perspective.Self, "Sending", MessageKind.Audio);
		final Conversation newConversation = new Conversation(newMessage.username, ConversationType.WorldAnonymousSent, ReadState.Read, AnswerState.FirstAsk, category, false, gender, age, useProfilePhoto);
		ConversationStore.getInstance().addAudioMessage(newMessage, newConversation, message);

		SendAudioMessage sendTask = new SendAudioMessage(message, havenPeerId, caption, 0, AnswerState.FirstAsk, category, gender, age, useProfilePhoto);
		sendTask.setListener2(new SendAudioMessage.SendAudioCallback() {
			@Override public void onError(String message) {
				UiUtils.showToast(AskQuestionFragment.this.getActivity(), message, Toast.LENGTH_LONG);
			}

			@Override public void onDone() {
				//No op at this time
			}
		});

		sendTask.send();

		//Launch the conversation view for the recently sent message
		startActivity(ConvoViewWorldActivity.createIntent(getActivity(), questionKey));
	}

	/**
	 * Gallery (9) and camera (8) results both pass the image to the caption screen under code 7,
	 * whose result finally sends it; a cancelled step stays silent and any other failure shows a
	 * toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				ContentResolver resolver = getActivity().getContentResolver();
				Bitmap image = MediaCache2.decodeBitmapFromUri(resolver, data.getData());
				String text = ((EditText)getView().findViewById(R.id.inputText)).getText().toString();
				if (text.length() > getResources().getInteger(R.integer.maxCaptionLength))
					text = text.substring(0, getResources().getInteger(R.integer.maxCaptionLength));

				Intent captionIntent = ImageCaptionActivity.createIntent(getActivity(), true, text);
				// The bitmap travels through a static field rather than the intent, and is cleared
				// after the caption result is handled.
				ImageCaptionActivity.sharedBitmap = image;
				startActivityForResult(captionIntent, 7);
			} else {
				if (resultCode != Activity.RESULT_CANCELED)
					UiUtils.showToast(getActivity(), "Failed to read photo, please choose another.", Toast.LENGTH_SHORT);
			}
		}
		else if (requestCode == 8) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					ContentResolver resolver = getContext().getContentResolver();
					// The URI saved when the camera opened is parsed back here, so this depends on
					// capturedPhotoPath surviving recreation.
					Bitmap bitmap = MediaCache2.decodeBitmapFromUri(resolver, Uri.parse(capturedPhotoPath));

					//If enabled, save the image to the gallery
					if (UserPrefs.getInstance().cache.isAutoSavePhotoTaken())
						MediaCache2.getInstance().saveImageToGallery(bitmap, getActivity());

					String text = ((EditText)getView().findViewById(R.id.inputText)).getText().toString();
					if (text.length() > getResources().getInteger(R.integer.maxCaptionLength))
						text = text.substring(0, getResources().getInteger(R.integer.maxCaptionLength));

					Intent captionIntent = ImageCaptionActivity.createIntent(getActivity(), true, text);
					ImageCaptionActivity.sharedBitmap = bitmap;
					startActivityForResult(captionIntent, 7);
				} catch (Exception ex) {
					UiUtils.showToast(getActivity(), "Failed to take photo", Toast.LENGTH_SHORT);
				}
			}
			else {
				if (resultCode != Activity.RESULT_CANCELED)
					UiUtils.showToast(getActivity(), "Image failed to be fetched from Camera. Try selecting an existing one.", Toast.LENGTH_SHORT);
			}
		}
		else if (requestCode == 7) {
			if (resultCode == Activity.RESULT_OK) {
				// The bitmap is read back from the static field after the caption screen returns,
				// rather than reused from the earlier step.
				Bitmap confirmedBitmap = ImageCaptionActivity.sharedBitmap;

				RecyclerView recyclerView = this.getView().findViewById(R.id.gridCategories);
				CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
				TopicCategory category = adapter.getSelectedItem().category;
				if (filteringOn) {
					GenderFilter gender = buildGenderFilter();
					AgeRange age = buildAgeFilter();
					boolean useProfilePhoto = checkProfileImage() && ContactCache.getInstance().getCurrentContact().image != null;
					// The confirmed caption arrives in the result intent's action string.
					sendImageQuestion(confirmedBitmap, data.getAction(), category, gender, age, useProfilePhoto);
				}
				else
					sendImageQuestion(confirmedBitmap, data.getAction(), category, GenderFilter.All, AgeRange.All, false);

				ImageCaptionActivity.sharedBitmap = null;
			}
			else {
				//Warn the user of failure to obtain a caption for the photo
				if (resultCode != Activity.RESULT_CANCELED)
					UiUtils.showToast(getActivity(), "Failed to add caption", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Adds an Edit entry to the list's context menu, matched by its title; anything else goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//We tap into the normal context menu and add our own editing capability through this
		if (item.getGroupId() == R.id.AllMessagesList && selectedIds.size() > 0) {
			CharSequence title = item.getTitle();
			switch (title.toString()) {
				case "Edit":
					Conversation processor = ConversationStore.getInstance().getConversation(selectedIds.get(0));
					ChatMessage message = processor.messages.get(0);
					// Questions whose first message is older than 86,400,000 ms, 24 hours, only
					// get the info dialog.
					if (message.time < ChatText.nowMillis() - 86_400_000L)
						UiUtils.showInfoDialog(getActivity(), "Not Available", "Questions older than 24 hours cannot be edited.");
					else {
						SocialEditDialog dlg = new SocialEditDialog();
						Bundle arguments = new Bundle();
						arguments.putString("pid", processor.username);
						arguments.putString("text", message.text);
						arguments.putInt("type", message.mediaType.ordinal());
						// The dialog learns the question key, text, media type and input limit
						// through its arguments, and reports back to onSubmit.
						arguments.putInt("maxLength", getResources().getInteger(R.integer.maxConvoInputLength));
						dlg.setArguments(arguments);
						dlg.setCancelable(false);
						dlg.setListener(this);
						dlg.show(getActivity().getSupportFragmentManager(), "Edit");
					}
					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass builds the root and the list; this method then fills in the header, so
		// messageList and emptyView must already exist here.
		View parent = super.onCreateView(inflater, container, savedInstanceState);

		//Restore the saved state or fall back to the defaults
		if (savedInstanceState != null) {
			capturedPhotoPath = savedInstanceState.getString("CapturedPhotoPath", "");
			filteringOn = savedInstanceState.getBoolean("isFilteringOn", false);
			linkPrompted = savedInstanceState.getBoolean("hasLinkPrompted", false);
			// The default 0x7FFFFFDF has every bit set except 32 and the sign bit, so all five
			// checkboxes and Anonymous start on and Self starts off.
			filterFlags = savedInstanceState.getInt("filteringBitmap", 0x7FFFFFDF);
		}
		else {
			capturedPhotoPath = "";
			filteringOn = false;
			linkPrompted = false;
			filterFlags = 0x7FFFFFDF;
		}

		View view = inflater.inflate(R.layout.fragment_question_ask, null, false);

		RecyclerView categoryView = (RecyclerView) view.findViewById(R.id.gridCategories);
		CategoryAdapter adapter = new CategoryAdapter(getActivity());
		CategoryLayoutManager layoutManager = new CategoryLayoutManager(getActivity(), adapter.getSpanCount());
		categoryView.setLayoutManager(layoutManager);
		categoryView.setAdapter(adapter);
		categoryView.setOnTouchListener(this);

		//Add the category selector cell at the start of the list view for all Ask related conversations
		messageList.addHeaderView(view, container, false);
		messageList.setAdapter(new ConversationAdapter(getActivity(),
									new Result()));
		messageList.setOnItemClickListener(itemClickListener());

		headerMode = true;
		favoritesMode = true;

		setupFilterViews(view); // the filter panel is in the header
		// The filter panel is indented by the category grid's span width plus 14 dp.
		view.findViewById(R.id.viewFilter).setPadding(layoutManager.getSpanWidth() +
						MediaCache2.dpToPx(getResources(), 14), 0, 0, 0);

		//Set up the text input and the media and send buttons
		setupInputViews(view);

		//Now override the default empty view text along with icon
		emptyView.setText( getResources().getString(R.string.emptyaskmessage));
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_emptyask, 0, 0);
		// A count of 1 here means the header alone, so no conversations are listed.
		if (messageList.getAdapter().getCount() == 1) {
			emptyView.setPadding(0, MediaCache2.dpToPx(getResources(), 224), 0, 0);
			emptyView.setVisibility(View.VISIBLE);
		}

		setupFilterButton(view);
		//Register for toggle events
		ListenerHub.setToggleHandler(this);
		// The handler set above is removed in onDestroyView so the hub stops calling into a
		// torn-down view.
		currentKey = "FragmentAsk";
		return parent;
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view is destroyed, pairing with the registration in onCreateView.
		ListenerHub.setToggleHandler(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Saves the draft into the static field whenever the screen leaves the foreground.
		super.onPause();
		//Keep the typed text for later
		if (getView() != null) {
			EditText editText = (EditText)getView().findViewById(R.id.inputText);
			this.draftText = editText.getText().toString();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both media request codes end the same way: if every entry is granted, sendQuestion
		// reopens the picker so the user can choose again; an empty result array leaves all true.
		if (requestCode == 22 || requestCode == 24) {
			boolean all = true;
			for(int le : grantResults)
				all = (all & (le == PackageManager.PERMISSION_GRANTED));

			if (all)
				sendQuestion();
			else
				UiUtils.showToast(getActivity(), "Chatterly did not obtain permission to continue.", Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first stored sent-question entry is parsed as milliseconds; the limit view shows
		// while less than 14,400,000 ms, four hours, has passed. Example: now 20,000,000 and last
		// 10,000,000 gives 5,600,000 < 10,000,000, so it is visible.
		if (getView() != null) {
			View limitView = getView().findViewById(R.id.questionLimit);
			//Show the limit button for four hours after the first stored question time
			long lastQuestion = Long.parseLong((String) UserPrefs.getInstance().getSentQuestions().get(0));
			if ((ChatText.nowMillis() - 14_400_000L) < lastQuestion)
				limitView.setVisibility(View.VISIBLE);
			else
				limitView.setVisibility(View.GONE);

			// Re-evaluates the search button each time the screen returns, since the list may have
			// changed while away.
			updateHeaderVisibility();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures the draft before the bundle is written, mirroring onPause.
		if (getView() != null) {
			EditText editText = (EditText)getView().findViewById(R.id.inputText);
			this.draftText = editText.getText().toString();
		}

		// These keys must match the ones read back in onCreateView.
		outState.putString("CapturedPhotoPath", capturedPhotoPath);
		outState.putBoolean("isFilteringOn", filteringOn);
		outState.putBoolean("hasLinkPrompted", linkPrompted);
		outState.putInt("filteringBitmap", filterFlags);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Gate before the media picker: accounts under 120 points get an info dialog, invalid filter
	 * choices get a toast, and only then does the popup open.
	 */
	public void sendQuestion() {
		int reputation = ContactCache.getInstance().getCurrentContact().point;
		if (reputation < 120) {
			String title = getResources().getString(R.string.lowreputation);
			String detail = getResources().getString(R.string.lowreputationdetail);
			UiUtils.showInfoDialog(getActivity(), title, detail);
		} else {
			AgeRange age = buildAgeFilter();
			GenderFilter gender = buildGenderFilter();
			boolean useProfilePhoto = checkProfileImage();
			// The filter builders may already have shown their own dialog; the toast is added on
			// top of it.
			if (filteringOn && (gender == null || age == null ||
					(useProfilePhoto && ContactCache.getInstance().getCurrentContact().image == null))) {
				UiUtils.showToast(getActivity(), "Invalid filter options", Toast.LENGTH_SHORT);
				return;
			}

			//Launch the options menu for selecting media
			if (mediaButton != null) {
				// The popup is 200 by 144 dp, focusable without the keyboard, and drops down from
				// the media button.
				PopupWindow popupWindow = new PopupWindow(getActivity());
				popupWindow.setFocusable(true);
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				int newWidth = MediaCache2.dpToPx(getResources(), 200);
				int newHeight = MediaCache2.dpToPx(getResources(), 144);
				popupWindow.setWidth(newWidth);
				popupWindow.setHeight(newHeight);
				popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_dialog_rounded));

				ListView advView = new ListView(this.getActivity());
				// The adapter supplies the choices whose positions onPopupItemClick maps to
				// camera, gallery and audio.
				AttachmentPickerAdapter adapter = new AttachmentPickerAdapter(getActivity(), true);
				advView.setAdapter(adapter);
				advView.setOnItemClickListener(popupItemListener(popupWindow));
				advView.setDividerHeight(0);

				popupWindow.setContentView(advView);
				popupWindow.setElevation(MediaCache2.dpToPx(getResources(), 10));
				popupWindow.showAsDropDown(mediaButton, 0, 0);
			}
		}
	}
}
