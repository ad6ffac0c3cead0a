/*
 * Base conversation screen that wires the message input row, an attachment popup and a bottom
 * sticker panel with Stickers, Clipboard and optional Gifts tabs, and leaves the real sending to
 * subclasses through abstract hooks. setupStickerPanel looks views up by id, so the content view
 * must already be set; it wires the input row when one exists and sizes the panel on the first
 * keyboard appearance. Photos, picks and voice recordings come back through PhotoCaptureActivity
 * callbacks. The shared awaitingMedia flag decides whether a result is sent as a message or saved
 * as a clipboard Clip in ConversationCache. On Android R and later the root's bottom margin
 * follows system bar and keyboard insets, so the input row moves with the keyboard animation.
 */
package app.ui.dialog;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.ImageCaptionActivity;
import co.ralvovel.ralvovel.ui.conversation.stickers.ConvoClipsNewTextDialog;
import co.ralvovel.ralvovel.ui.conversation.stickers.FragmentConvoClips;
import co.ralvovel.ralvovel.ui.conversation.stickers.FragmentConvoGifts;
import co.ralvovel.ralvovel.ui.conversation.stickers.FragmentConvoStickers;
import co.ralvovel.ralvovel.ui.more.subscriber.PremiumDialog;

import com.google.android.material.tabs.TabLayout;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationCache;
import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.data.Clip;
import app.messaging2.AttachmentPickerAdapter;
import app.model.MessageKind;
import app.profile.PhotoCaptureActivity;
import app.settings.UserPrefs;
import app.voicerecord.AudioProcessor;
import app.voicerecord.AudioRecordSheet;

import java.util.List;

public abstract class ConvoActivityBase extends PhotoCaptureActivity implements ConvoClipsNewTextDialog.TextSavedListener {

    /**
     * Ordinals double as tab positions: setupTabs adds tabs in this order and onTabSelected maps a
     * position back through values(), so the two must stay in step.
     */
    private enum TabType {
        Stickers, Clips, Gifts
    }

    /**
     * Only read when the tabs are first built, so changing it after the sticker panel has been
     * opened once has no effect on the tab strip.
     */
    private boolean giftsEnabled = true;

    protected void setGiftsEnabled(boolean enabled) {
        giftsEnabled = enabled;
    }

    /**
     * True while an image or audio flow started from the Clipboard tab is running, so its result
     * is saved as a Clip instead of being sent; showAttachMenu clears it, and onImageCaptioned and
     * onMediaRecorded clear it once they consume it.
     */
    private boolean awaitingMedia = false;

    private View sticker_panel;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Platform navigation bar height, used as the baseline when telling the keyboard apart from
     * the nav bar; it stays 0 if the dimen lookup fails.
     */
    private int navBarHeight = 0;
    /**
     * Set between onPrepare and onEnd of a keyboard inset animation; while true, the insets
     * listener updates margins without applying them, leaving onProgress in control.
     */
    private boolean animating;
    /**
     * Length of the last finished keyboard animation, used to delay showing the panel; it stays 0
     * until one finishes, so the 150 ms floor applies.
     */
    private long animationDuration = 0;

    protected void setupStickerPanel() {

        sticker_panel = findViewById(R.id.stickerWindow);

        if(findViewById(R.id.inputText) !=null)
            setupInput();

        Window window = getWindow();
        View activityRoot = window.getDecorView().findViewById(android.R.id.content);

        if(activityRoot!=null) {
            // getIdentifier returns 0 when the dimen is missing, which skips the read and keeps
            // navBarHeight at 0.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                navBarHeight = getResources().getDimensionPixelSize(resourceId);


            // Once the keyboard first shows, size the sticker panel to match its height
            layoutListener = () -> {
                Rect r = new Rect();
                View decorView = window.getDecorView();
                decorView.getWindowVisibleDisplayFrame(r);
                // The gap below the visible frame covers the nav bar plus any open keyboard.
                int navigationBarHeight = decorView.getHeight() - r.bottom;

                // A gap larger than the nav bar alone means the keyboard is showing.
                if(navigationBarHeight - navBarHeight > 0) {

                    // Removed at once so the panel is sized only on the first keyboard appearance.
                    activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    // Example: decor 2000 px, r.bottom 1100, navBarHeight 100 gives 800 px; at
                    // density 3, 250dp is 750, so h = 800, and the 310dp (930 px) cap keeps 800 as
                    // the panel height.
                    int h = Math.max(decorView.getHeight() - r.bottom - navBarHeight, MediaCache2.dpToPx(getResources(), 250));
                    sticker_panel.getLayoutParams().height = Math.min(MediaCache2.dpToPx(getResources(), 310), h);
                }
            };

            activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sticker panel and only falls through to the default when the
        // panel is not visible.
        if(sticker_panel !=null && sticker_panel.getVisibility() == View.VISIBLE)
            setStickerPanelVisible(View.GONE);
        else
            super.onBackPressed();
    }

    private void setupInput() {
        EditText inputText = findViewById(R.id.inputText);

        inputText.setOnEditorActionListener(createEditorActionListener());
        inputText.addTextChangedListener(createTextWatcher());

        // Focusing the text field closes the panel so the keyboard and the panel never share the
        // bottom area.
        inputText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && sticker_panel != null && sticker_panel.getVisibility() == View.VISIBLE)
                setStickerPanelVisible(View.GONE);
        });

        ImageView btnMedia = findViewById(R.id.btnMedia);
        // The icon follows the same hasAudioEnabled flag that showAttachMenu passes to the popup
        // adapter.
        btnMedia.setImageResource(hasAudioEnabled() ? R.drawable.ic_btn_convo_add_attachment : R.drawable.ic_btn_convo_add_image);
        findViewById(R.id.btnMedia).setOnClickListener(this::onMediaClick);

        View btnSend = findViewById(R.id.btnSend);
        // Send and sticker buttons are mutually exclusive: send when there is text, sticker when
        // the field is empty; the text watcher keeps this after each edit.
        btnSend.setVisibility(inputText.getText().toString().length()>0?View.VISIBLE:View.GONE );
        btnSend.setOnClickListener(v -> onSendClick(inputText,v));

        View btnSticker = findViewById(R.id.btnSticker);
        btnSticker.setVisibility(inputText.getText().toString().length()==0? View.VISIBLE:View.GONE);
        btnSticker.setOnClickListener(this::toggleStickerPanel);

        setupInsetsAnimation();
    }

    private TextView.OnEditorActionListener createEditorActionListener() {
        return (textView, actionId, keyEvent) -> {
            // The IME send action passes trimmed text and clears the field only when sendMessage
            // returns true, so rejected text stays for editing; returning true consumes the
            // action.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if(sendMessage(textView.getText().toString().trim()) )
                    textView.setText("");
                return true;
            }
            return false;
        };
    }

    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {

                View btnSend = findViewById(R.id.btnSend);
                // Despite its name, this variable holds the sticker button, which is shown only
                // when the field is empty.
                View btnMedia = findViewById(R.id.btnSticker);
                if(btnSend!=null) btnSend.setVisibility(editable.toString().length()>0?View.VISIBLE:View.GONE );
                if(btnMedia!=null) btnMedia.setVisibility(editable.toString().length()==0?View.VISIBLE:View.GONE );
            }
        };
    }

    /**
     * Same rule as the IME action: the field is cleared only when sendMessage accepts the trimmed
     * text.
     */
    private void onSendClick(EditText inputText, View v) {
        if(sendMessage( inputText.getText().toString().trim()))
            inputText.setText("");
    }

    private void onMediaClick(View v) {
        showAttachMenu();
    }

    /**
     * Gates showAttachMenu; when false, the media button opens nothing.
     */
    protected abstract boolean canAttach();

    /**
     * Returning true tells every caller here that the text was taken, which clears the input
     * field.
     */
    protected abstract boolean sendMessage(String text);

    /**
     * Also picks the media button icon and adds 48dp to the attach popup height.
     */
    protected abstract boolean hasAudioEnabled();

    /**
     * Only runs on Android R and later; older versions keep the default window fitting.
     */
    private void setupInsetsAnimation() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            ViewGroup root = findViewById(R.id.rootConvo);

            root.setOnApplyWindowInsetsListener((v, windowInsets) -> {

                // 24 px is the fallback when the platform status bar dimen cannot be found.
                int status_height = 24;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                    status_height = getResources().getDimensionPixelSize(resourceId);

                ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin = Math.max(status_height, windowInsets.getInsets(WindowInsets.Type.systemBars()).top );
                ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).bottomMargin = Math.max(windowInsets.getInsets(WindowInsets.Type.systemBars()).bottom, windowInsets.getInsets(WindowInsets.Type.ime()).bottom);

                // Top margin is at least the status bar height; bottom margin is the larger of the
                // system bar and keyboard insets, e.g. nav 48 and IME 900 give 900. Layout is only
                // applied when no animation is running.
                if(!animating)
                    v.setLayoutParams(v.getLayoutParams());

                // Returning CONSUMED stops the insets from reaching children, which would
                // otherwise pad for them a second time.
                return WindowInsets.CONSUMED;
            });

            // Follow the keyboard animation by moving the root's bottom margin
            root.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {

                // Smallest bottom margin seen in any onProgress call so far; it starts at
                // MAX_VALUE and is never reset.
                int maxBottomMargin = Integer.MAX_VALUE;

                @Override
                public void onEnd(@NonNull WindowInsetsAnimation animation) {
                    // When an animation ends with the keyboard hidden, the margin is snapped to
                    // that smallest value, so the row settles where the closing animation bottomed
                    // out.
                    if(root != null && root.getRootWindowInsets()!= null && !root.getRootWindowInsets().isVisible(WindowInsets.Type.ime() )) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, maxBottomMargin);
                        root.setLayoutParams(lp);
                    }
                    // Stored so toggleStickerPanel can wait as long as the keyboard takes to slide
                    // away.
                    animationDuration = animation.getDurationMillis();
                    animating = false;
                    super.onEnd(animation);
                }

                @Override
                public void onPrepare(@NonNull WindowInsetsAnimation animation) {
                    super.onPrepare(animation);
                    // Set before progress starts so the insets listener stops re-applying layout
                    // during the animation.
                    animating = true;
                }

                @NonNull
                @Override
                public WindowInsets onProgress(@NonNull WindowInsets insets, @NonNull List<WindowInsetsAnimation> runningAnimations) {

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                    // Each frame moves the bottom margin to the larger of the system window inset
                    // and the current keyboard inset, so the input row tracks the keyboard.
                    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin,
                            Math.max( insets.getSystemWindowInsetBottom(), insets.getInsets(WindowInsets.Type.ime()).bottom));

                    root.setLayoutParams(lp);
                    maxBottomMargin = Math.min(lp.bottomMargin, maxBottomMargin);

                    return WindowInsets.CONSUMED;
                }
            });

            // Turning off decor fitting makes the window deliver raw insets, which the margin
            // handling above relies on.
            getWindow().setDecorFitsSystemWindows(false);
        }
    }

    /**
     * Tabs are built lazily on first open. Closing the panel focuses the input and shows the
     * keyboard; opening hides the keyboard first and then waits max(150, animationDuration) ms,
     * e.g. 285 ms after a 285 ms animation, so the panel does not appear under a keyboard that is
     * still sliding away.
     */
    private void toggleStickerPanel(View view) {
        TabLayout tabs = findViewById(R.id.stickerTabs);
        if(tabs.getTabCount()==0)
            setupTabs(tabs);

        EditText inputText = findViewById(R.id.inputText);
        if(sticker_panel.getVisibility() == View.VISIBLE ) {

            setStickerPanelVisible(View.GONE);
            UiUtils.focusAndShowKeyboard(this, inputText);

        }
        else {
            UiUtils.hideKeyboard(this);
            inputText.clearFocus();

            new Handler().postDelayed(this::showStickerPanel, Math.max(150L, animationDuration));
        }
    }

    private void showStickerPanel() {
        setStickerPanelVisible(View.VISIBLE);
    }

    /**
     * With gesture navigation, the nav bar is tinted to the panel's background while the panel
     * shows and returned to transparent when it hides.
     */
    private void setStickerPanelVisible(int visible) {
        if(visible==View.VISIBLE) {
            sticker_panel.setVisibility(View.VISIBLE);
            if (UiUtils.isGestureNavigation(this))
                getWindow().setNavigationBarColor(ContextCompat.getColor(ConvoActivityBase.this, R.color.bgTan));
        }
        else {
            sticker_panel.setVisibility(View.GONE);
            if (UiUtils.isGestureNavigation(this))
                getWindow().setNavigationBarColor(ContextCompat.getColor(ConvoActivityBase.this, R.color.transparent));
        }
    }

    /**
     * Tabs must be added in TabType order because positions are mapped back through
     * TabType.values().
     */
    private void setupTabs(TabLayout tabs) {

        tabs.addTab(tabs.newTab());

        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.item_convo_tab_label, null);
        tab.setText("Stickers");
        tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_convo_stickers,0,0,0);
        tabs.getTabAt(TabType.Stickers.ordinal()).setCustomView(tab);

        tabs.addTab(tabs.newTab());
        tab = (TextView) getLayoutInflater().inflate(R.layout.item_convo_tab_label, null);
        tab.setText("Clipboard");
        tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_convo_clips,0,0,0);
        tabs.getTabAt(TabType.Clips.ordinal()).setCustomView(tab);

        if(giftsEnabled) {
            tabs.addTab(tabs.newTab());
            tab = (TextView) getLayoutInflater().inflate(R.layout.item_convo_tab_label, null);
            tab.setText("Gifts");
            tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_convo_gifts,0,0,0);
            tabs.getTabAt(TabType.Gifts.ordinal()).setCustomView(tab);
        }

        // Strip width is 95dp per tab, e.g. 3 tabs give 285dp.
        tabs.getLayoutParams().width = MediaCache2.dpToPx(getResources(),95) * tabs.getTabCount();

        if(tabs.getTabCount() ==1 )
            tabs.setVisibility(View.GONE);


        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab==null)
                    return;

                int defaultTabTextColor = ContextCompat.getColor(tabs.getContext(), R.color.darkTextColor);
                ColorStateList defaultTabTextTint = ContextCompat.getColorStateList(tabs.getContext(), R.color.darkTextColor);
                int selectedTabTextColor = ContextCompat.getColor(tabs.getContext(), R.color.colorAccentDark);
                ColorStateList selectedTabTextTint = ContextCompat.getColorStateList(tabs.getContext(), R.color.colorAccentDark);

                // Every tab is first reset to the default color and tint, then the selected one is
                // highlighted.
                for (int i = 0; i < tabs.getTabCount() ; i++) {
                    ((TextView) tabs.getTabAt(i).getCustomView()).setTextColor(defaultTabTextColor);
                    ((TextView) tabs.getTabAt(i).getCustomView()).setCompoundDrawableTintList(defaultTabTextTint);
                }

                ((TextView) tab.getCustomView()).setTextColor(selectedTabTextColor);
                ((TextView) tab.getCustomView()).setCompoundDrawableTintList(selectedTabTextTint);

                int position = tab.getPosition();
                // commitAllowingStateLoss lets the fragment swap go through even after the
                // activity state has been saved, instead of throwing.
                switch (TabType.values()[position]) {
                    case Stickers:
                        getSupportFragmentManager().beginTransaction().replace(R.id.stickerContainer, new FragmentConvoStickers(createStickerClickListener())).commitAllowingStateLoss();
                        break;
                    case Clips:
                        // Non-paid users get a non-cancelable PremiumDialog, and selection is
                        // moved back to Stickers, which reloads the sticker fragment.
                        if(UserPrefs.getInstance().cache.isPaidUser()) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.stickerContainer, new FragmentConvoClips(createTagClickListener())).commitAllowingStateLoss();
                        }
                        else {
                            DialogFragment dialog = new PremiumDialog();
                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(), "PremiumDialog");

                            tabs.selectTab(tabs.getTabAt(TabType.Stickers.ordinal()));
                        }
                        break;
                    case Gifts:
                        getSupportFragmentManager().beginTransaction().replace(R.id.stickerContainer, new FragmentConvoGifts(createGiftClickListener())).commitAllowingStateLoss();
                        break;
                }
            }
        });

        // TabLayout selects the first added tab before this listener exists; clearing the
        // selection first makes the next call fire onTabSelected rather than onTabReselected, so
        // the sticker fragment is loaded.
        tabs.selectTab(null);
        tabs.selectTab(tabs.getTabAt(TabType.Stickers.ordinal()));
    }

    /**
     * These factories hand the click handlers below to the tab fragments.
     */
    private View.OnClickListener createStickerClickListener() {
        return this::onStickerClick;
    }

    private View.OnClickListener createGiftClickListener() {
        return this::onGiftClick;
    }

    private View.OnClickListener createTagClickListener() {
        return this::onTagClick;
    }

    /**
     * A gift view's tag is its sticker id string, sent after the panel closes.
     */
    private void onGiftClick(View view) {
        hideStickerPanel();
        sendSticker((String) view.getTag());
    }

    /**
     * A tag is either a String naming an add-new action on the Clipboard tab or a saved Clip to
     * reuse.
     */
    private void onTagClick(View view) {

        Object data = view.getTag();

        if(data  instanceof String) {

            switch((String)data) {
                // Image flags awaitingMedia and opens the smaller attach popup under the tapped
                // view, so the chosen picture is saved as a clip.
                case "Image":
                    awaitingMedia = true;
                    showAttachPopup(view);
                    break;
                // Audio flags awaitingMedia and starts a voice caption with the typed text; the
                // recording returns in onMediaRecorded and is saved.
                case "Audio":
                    awaitingMedia = true;
                    sendTypedText();
                    break;
                // Text opens the new-text dialog, which reports back through onTextSubmitted.
                case "Text":
                    showTextDialog();
                    break;
            }
        }
        else if(data instanceof Clip) {

            Clip clip = (Clip) data;

            // Image and audio clips open a preview from which they can be sent; a text clip is
            // copied into the input field.
            switch (clip.mediaType) {
                case Image:
                    showImagePreview(clip);
                    break;
                case Audio:
                    showVoicePreview(clip);
                    break;
                case Text:
                    hideStickerPanel();
                    setInputText(clip);
                    break;
            }
        }
    }

    private void onStickerClick(View view) {
        // The tag is a drawable resource id; any id not listed falls back to "(Hello)". The
        // sticker goes out as plain text through sendMessage, and its result is ignored.
        int index = (int) view.getTag();

        String text = "(Hello)";
        switch (index){
            case R.drawable.ic_sticker_morning:
                text = "(Good Morning)"; break;
            case R.drawable.ic_sticker_night:
                text = "(Good Night)"; break;
            case R.drawable.ic_sticker_goodluck:
                text = "(Good Luck)"; break;
            case R.drawable.ic_sticker_yougotthis:
                text = "(You Got This)"; break;
            case R.drawable.ic_sticker_missyou:
                text = "(Miss You)"; break;
            case R.drawable.ic_sticker_love:
                text = "(Love)"; break;
            case R.drawable.ic_sticker_takecare:
                text = "(Take Care)"; break;
            case R.drawable.ic_sticker_sorry:
                text = "(Sorry)"; break;
            case R.drawable.ic_sticker_nice:
                text = "(Nice)"; break;
            case R.drawable.ic_sticker_welcome:
                text = "(Welcome)"; break;
            case R.drawable.ic_sticker_thanks:
                text = "(Thanks)"; break;
            case R.drawable.ic_sticker_haha:
                text = "(Haha)"; break;
            case R.drawable.ic_sticker_what:
                text = "(What)"; break;
            case R.drawable.ic_sticker_wow:
                text = "(Wow)"; break;
        }

        hideStickerPanel();
        sendMessage(text);
    }

    protected abstract void sendAudio(byte[] data, int duration, String caption);

    protected abstract void sendSticker(String sticker);

    /**
     * A recording is read into bytes and its file discarded in both branches. In the clipboard
     * flow it is saved as a clip and the open voice dialog's keyboard is hidden; otherwise it is
     * sent and the panel closes.
     */
    @Override
    public void onMediaRecorded(String file, int duration, String caption) {

        if(awaitingMedia) {
            awaitingMedia = false;
            saveAudio(MediaCache2.readAudioFile(file), duration, caption);

            AudioProcessor.discardRecording(file, this);

            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("VoiceSenderDialog");
            if(dialogFragment!=null && dialogFragment.getDialog() !=null)
                UiUtils.hideDialogKeyboard(this, dialogFragment.getDialog());
        }
        else {
            sendAudio(MediaCache2.readAudioFile(file), duration, caption);
            AudioProcessor.discardRecording(file, this);
            
            hideStickerPanel();
        }
    }

    private void showVoicePreview(Clip clip) {

        ConversationCache.getInstance().clearMedia(clip);

        // Clip text has the shape built by saveAudio and saveImage, prefix@caption, so element 1
        // is taken as the caption.
        String caption = ChatText.splitAtSign(clip.text)[1];

        // The sheet opens in preview mode with the caption. Its tag "VoiceSenderDialog" is what
        // onMediaRecorded looks up later.
        AudioRecordSheet dialog = new AudioRecordSheet(this);
        Bundle args = new Bundle();
        args.putString("caption", caption );
        args.putBoolean("beepEnabled", true);
        args.putBoolean("captionRequired", false);
        args.putBoolean("isPreview", true);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "VoiceSenderDialog");
    }

    private void showImagePreview(Clip clip) {

        // A null bitmap means the stored bytes could not be decoded, so only a toast is shown.
        Bitmap bitmap = ConversationCache.getInstance().decodeBitmap(clip);

        if(bitmap!=null) {

            String caption = ChatText.splitAtSign(clip.text)[1];

            // The caption is cut to maxCaptionLength, e.g. a max of 200 keeps the first 200 of 250
            // characters. The bitmap goes over through a static field rather than the intent.
            Intent intent = ImageCaptionActivity.createIntentWithKeyboard(this, false,
                    caption.length() > getResources().getInteger(R.integer.maxCaptionLength) ?
                            caption.substring(0,getResources().getInteger(R.integer.maxCaptionLength)) : caption, false);

            ImageCaptionActivity.sharedBitmap = bitmap;
            startActivityForResult(intent, 7);
        }
        else
            UiUtils.showToast(this, "Image Corrupted",Toast.LENGTH_SHORT);
    }

    private void setInputText(Clip clip) {
        EditText inputText = findViewById(R.id.inputText);

        // The cursor is moved to the end so typing continues after the clip text.
        inputText.setText(clip.text);
        inputText.setSelection( inputText.getText().length());
    }

    private AdapterView.OnItemClickListener createPopupItemListener(PopupWindow popupWindow) {
        return (parent, view, position, id) -> onPopupItemClick(popupWindow, parent, view, position, id);
    }

    /**
     * The popup is dismissed first. Row 0 takes a photo, 1 picks from the gallery and 2 starts a
     * voice caption; row 2 is only reachable when the list has a third row.
     */
    private void onPopupItemClick(PopupWindow popupWindow, AdapterView parent, View view, int position, long id) {
        popupWindow.dismiss();

        if(position==0)
            takePhoto();
        else if(position==1)
            pickPhoto();
        else if(position==2)
            sendTypedText();
    }

    private void showTextDialog() {

        // Non-cancelable, and this activity receives the saved text via onTextSubmitted.
        ConvoClipsNewTextDialog dialog = new ConvoClipsNewTextDialog();
        dialog.setCancelable(false);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "ConvoClipsTextDialog");
    }

    private void saveAudio(byte[] data, int duration, String reason) {

        long ts = ChatText.nowMillis();
        // Example: user id "u1", type marker m and ts 42 give "u1m42@reason", which is the shape
        // the preview methods split at the sign.
        String fullText = String.format("%s@%s",String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Audio), ts), reason);
        Clip clip = new Clip(fullText, MessageKind.Audio, ts, data);

        ConversationCache.getInstance().save(clip);

        UiUtils.showToast(this, "Saved",Toast.LENGTH_SHORT);
    }

    private void saveImage(Bitmap bitmap, String reason) {

        long ts = ChatText.nowMillis();
        String fullText = String.format("%s@%s",String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Image), ts), reason);
        // Same text format as saveAudio, with the bitmap stored as compressed JPEG bytes.
        Clip clip = new Clip(fullText, MessageKind.Image, ts, MediaCache2.compressJpeg(bitmap, true));

        ConversationCache.getInstance().save(clip);

        UiUtils.showToast(this, "Saved",Toast.LENGTH_SHORT);
    }

    @Override
    public void onTextSubmitted(String text) {
        Clip clip = new Clip(text, MessageKind.Text);
        ConversationCache.getInstance().save(clip);

        UiUtils.showToast(this, "Saved",Toast.LENGTH_SHORT);
    }

    /**
     * Starts a voice recording with the current input text as its caption, cut to
     * maxCaptionLength.
     */
    private void sendTypedText() {

        EditText inputText = findViewById(R.id.inputText);
        String text = inputText.getText().toString();

        startVoiceCaption(text.length()> getResources().getInteger(R.integer.maxCaptionLength) ? text.substring(0,getResources().getInteger(R.integer.maxCaptionLength)) : text );
    }

    protected abstract void sendImage(Bitmap bitmap, String caption);

    @Override
    protected void onImageCaptioned(Bitmap bitmap, String caption) {

        onResume();

        // In the clipboard flow the captioned image is saved and the input is left as is;
        // otherwise it is sent, the input whose text served as the caption is cleared, and the
        // panel closes.
        if(awaitingMedia) {
            awaitingMedia = false;
            saveImage(bitmap, caption);
        }
        else {
            sendImage(bitmap, caption);
            EditText inputText = findViewById(R.id.inputText);
            inputText.setText("");

            hideStickerPanel();
        }
    }

    /**
     * Closes the panel through toggleStickerPanel, which also refocuses the input and shows the
     * keyboard; it does nothing when the panel is already hidden.
     */
    private void hideStickerPanel() {
        if(sticker_panel!=null && sticker_panel.getVisibility() == View.VISIBLE)
            toggleStickerPanel(sticker_panel);
    }

    @Override
    protected void onImageCropped(Uri uri) {
        onResume();
    }

    @Override
    protected void onImagePicked(Uri uri) {
        // The picked image goes to the caption step with the input text as its caption (cut to
        // maxCaptionLength), and awaitingMedia is passed along so the later callback can tell a
        // save from a send.
        Bitmap bitmap = MediaCache2.decodeBitmapFromUri(getContentResolver(), uri);

        EditText inputText = findViewById(R.id.inputText);
        String caption = inputText.getText().toString();

        startImageCaptionWithFlag(bitmap, false,
                caption.length()> getResources().getInteger(R.integer.maxCaptionLength) ?
                caption.substring(0,getResources().getInteger(R.integer.maxCaptionLength)) : caption, awaitingMedia);
    }

    @Override
    protected void onPhotoCaptured(Uri uri) {
        Bitmap bitmap = MediaCache2.decodeBitmapFromUri(getContentResolver(), uri);

        // A taken photo is also written to the gallery when the auto-save preference is on.
        if(UserPrefs.getInstance().cache.isAutoSavePhotoTaken())
            MediaCache2.getInstance().saveImageToGallery(bitmap, this);

        EditText inputText = findViewById(R.id.inputText);
        String caption = inputText.getText().toString();

        startImageCaptionWithFlag(bitmap, false,
                caption.length()> getResources().getInteger(R.integer.maxCaptionLength) ?
                        caption.substring(0,getResources().getInteger(R.integer.maxCaptionLength)) : caption, awaitingMedia);
    }

    private void showAttachMenu() {

        if(canAttach()) {
            // The media button always starts a send flow, so any leftover clipboard flag is
            // cleared.
            awaitingMedia = false;

            View anchor = findViewById(R.id.btnMedia);

            if(anchor !=null) {
                PopupWindow popupWindow = new PopupWindow(this);

                popupWindow.setFocusable(true);
                // Focusable so the popup gets back presses; it does not ask for the keyboard.
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

                int w = MediaCache2.dpToPx(getResources(), 200);
                // 96dp holds the photo and gallery rows; 48dp more is added for the audio row,
                // e.g. 144dp with audio enabled.
                int h = MediaCache2.dpToPx(getResources(), 96 + 48 * (hasAudioEnabled() ? 1 : 0));

                popupWindow.setWidth(w);
                popupWindow.setHeight(h);

                Drawable background = ContextCompat.getDrawable(this, R.drawable.bg_dialog_rounded);
                popupWindow.setBackgroundDrawable(background);

                ListView lvwPopupMenu = new ListView(this);
                lvwPopupMenu.setAdapter(new AttachmentPickerAdapter(this, hasAudioEnabled()));

                lvwPopupMenu.setOnItemClickListener(createPopupItemListener(popupWindow));

                lvwPopupMenu.setDividerHeight(0);

                popupWindow.setContentView(lvwPopupMenu);
                popupWindow.setElevation(MediaCache2.dpToPx(getResources(), 10));

                // A drop-down sits below its anchor; shifting it up by the anchor height plus the
                // popup height puts the popup's bottom edge at the button's top.
                popupWindow.showAsDropDown(anchor, 0, -(anchor.getHeight() + h) );
            }
        }
    }

    /**
     * Clipboard variant: fixed 96dp height, no audio row, and shown straight below the tapped
     * view.
     */
    private void showAttachPopup(View anchor) {
        if(anchor!=null) {
            PopupWindow popupWindow = new PopupWindow(this);
            popupWindow.setFocusable(true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

            int w = MediaCache2.dpToPx(getResources(), 200);
            int h = MediaCache2.dpToPx(getResources(), 96);

            popupWindow.setWidth(w);
            popupWindow.setHeight(h);

            Drawable background = ContextCompat.getDrawable(this, R.drawable.bg_dialog_rounded);
            popupWindow.setBackgroundDrawable(background);

            ListView lvwPopupMenu = new ListView(this);
            lvwPopupMenu.setAdapter(new AttachmentPickerAdapter(this, false));

            lvwPopupMenu.setOnItemClickListener(createPopupItemListener(popupWindow));

            lvwPopupMenu.setDividerHeight(0);

            popupWindow.setContentView(lvwPopupMenu);
            popupWindow.setElevation(MediaCache2.dpToPx(getResources(), 10));

            popupWindow.showAsDropDown(anchor);
        }
    }
}
