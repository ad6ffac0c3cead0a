/*
 * Drives a RecyclerView list of reported questions for moderation, where each row is a HashMap
 * keyed by "username" (used as the question ID), "text", "convoType", "reportBy" and
 * "reportReason". Binding resets the reused views and then shows the content as text, a cached or
 * downloaded image, or a voice clip. A decision from the row's radio buttons either marks the
 * question skipped locally in QuestionCache or sends a ReportedQuestionsRequest2. Tapping the
 * avatar opens AdminQuestionsUserDialog, whose callback opens AdminQuestionsDisciplineDialog,
 * whose submit sends a FlagReportedQuestionTask. After a server success the row is found again by
 * question ID rather than by its old position, and removed; one VoicePlayerView at a time is held
 * as currentPlayer and released before another player gets a source.
 */
package co.ralvovel.ralvovel.ui.questions.admin;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import com.bumptech.glide.RequestBuilder;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.QuestionCache;
import app.cache.UiUtils;

import app.model.ImageFormat;
import app.model.ScreenType;
import app.model.Tab;
import app.model.UserRelation;

import app.network.AudioRequestFactory;
import app.network.FlagReportedQuestionTask;
import app.network.ImageRequestBuilder;
import app.network.ReportedQuestionsRequest2;

import app.data.ActionMeta;
import app.data.MediaMessage;
import app.data.UserProfile;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import app.messaging2.ProfileClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class AdminQuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
                                                                                      AdminQuestionsDisciplineDialog.SubmitListener, AdminQuestionsUserDialog.DisciplineListener {
    /**
     * Rows are held by reference, and a successful moderation removes entries from this same list,
     * so the caller's list shrinks too. Each map needs a "username" entry, because indexOfQuestion
     * looks rows up by it.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * When true, the radio options are hidden and the avatar click is cleared for ordinary users.
     * The action button is also disabled unless ContactCache.isSpecialUser() is true.
     */
    private boolean readOnly;
    private final FragmentActivity fragment;
    /**
     * Holds the player that last received a source in onPlayClick, tagged with the clip's mime
     * type. It is null before any clip is loaded and after a release.
     */
    private VoicePlayerView currentPlayer;

    public AdminQuestionsAdapter(FragmentActivity frag, ArrayList<HashMap<String, String>> items, boolean readOnly) {
        this.fragment = frag;
        this.items = items;
        this.readOnly = readOnly;
    }

    /**
     * Releases currentPlayer and clears the field only when the player's tag equals the given
     * string; any other player, or none, is left alone.
     */
    private void stopPlayerForTag(String tag) {
        if (currentPlayer != null) {
            String mediaTag = (String) currentPlayer.getTag();
            if (tag.equals(mediaTag)) {
                currentPlayer.release();
                currentPlayer = null;
            }
        }
    }

    /**
     * Enables and shows all four decision radio buttons together, or disables them and hides them
     * with GONE; the RadioGroup itself stays visible.
     */
    private void setOptionsEnabled(ReportedQuestionViewHolder holder, boolean enable) {
        holder.skipButton.setEnabled(enable);
        holder.doNothingButton.setEnabled(enable);
        holder.downgradeButton.setEnabled(enable);
        holder.removeButton.setEnabled(enable);

        holder.skipButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        holder.doNothingButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        holder.downgradeButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        holder.removeButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null for positions at or past the end instead of throwing.
     */
    public HashMap<String, String> getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Scans linearly for the first row whose "username" equals the ID and returns -1 if there is
     * none. Async callbacks use it because rows may have moved or been removed since the request
     * started, which can make a captured position stale.
     */
    private int indexOfQuestion(String questionID) {
        for (int i = 0; i < items.size(); i++) {
            if (questionID.equals(items.get(i).get("username"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the rows but keeps the current readOnly value.
     */
    public void setItems(ArrayList<HashMap<String, String>> items) {
        updateItems(items, readOnly);
    }

    /**
     * Does a full refresh, so every visible row is rebound against the new list and mode.
     */
    public void updateItems(ArrayList<HashMap<String, String>> items, boolean readOnly) {
        // Both fields are assigned before super.notifyDataSetChanged() runs.
        this.readOnly = readOnly;
        this.items = items;
        super.notifyDataSetChanged();
    }

    /**
     * Unlike stopPlayerForTag, releases whichever player is current, whatever its tag.
     */
    public void stopAudio() {
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    /**
     * Reads the holder's adapter position at click time rather than at bind time, so the dialog
     * gets the row's present index.
     */
    private void onReportClick(String threadID, String reportBy, String reportReason, RecyclerView.ViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        showReportDialog(threadID, reportBy, reportReason, position);
    }

    /**
     * If the media ID loaded on VoicePlayerView (a static value) differs from this message's
     * label, the previous player is released if it is a different one, and this player gets the
     * clip bytes and becomes currentPlayer. Otherwise the source is kept. Either way togglePlay
     * runs, so a second tap on the same clip toggles it instead of reloading it.
     */
    private void onPlayClick(MediaMessage mm, VoicePlayerView player, View v) {
        String media_id = VoicePlayerView.getLoadedMediaID();
        if (!media_id.equals(mm.label)) {
            if (currentPlayer != null && currentPlayer != player) {
                currentPlayer.release();
            }
            player.setSource(mm.toMediaDataSource(), mm.getBytes());
            currentPlayer = player;
            player.setTag(mm.mimeType);
        }
        player.togglePlay();
    }

    @Override
    public void onDisciplineSubmitted(int position, String threadID, String reportedBy, String reportReason) {
        // The progress dialog is tagged with the adapter's toString() and is finished in both
        // callbacks.
        DelayedProgressDialog progress = new DelayedProgressDialog();
        progress.show(fragment.getSupportFragmentManager(), toString());

        FlagReportedQuestionTask task = new FlagReportedQuestionTask(threadID, reportReason, reportedBy);
        task.setCallback(new FlagReportedQuestionTask.FlagReportedQuestionCallback() {
            @Override
            public void onFlagged() {
                progress.finishProgress();
                // The row is looked up again by ID because other rows may have been removed while
                // the task ran. If the row is already gone, nothing is removed, but the "Done"
                // toast still shows.
                int pos = indexOfQuestion(threadID);
                if (pos >= 0) {
                    items.remove(pos);
                    notifyItemRemoved(pos);
                }
                UiUtils.showToast(fragment, "Done", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String errorMessage) {
                progress.finishProgress();
                UiUtils.showToast(fragment, errorMessage, Toast.LENGTH_SHORT);
            }
        });

        task.send();

        // Runs right after send() and before any result arrives, so the matching player is
        // released whether or not the flagging succeeds.
        stopPlayerForTag(threadID);
    }

    private void onDecisionSubmit(ReportedQuestionViewHolder holder, String question_id, View v) {
        // An empty string means no action: nothing is sent and the row stays as it is, apart from
        // the player release at the end.
        String disciplineAction = "";
        switch(holder.radioGroup.getCheckedRadioButtonId()) {
            case R.id.skip:
                disciplineAction = "skip";
                break;
            case R.id.doNothing:
                disciplineAction = "doNothing";
                break;
            case R.id.downgrade:
                disciplineAction = "downgrade";
                break;
            case R.id.removeQuestion:
                disciplineAction = "removeQuestion";
                break;
            default:
                // with nothing checked, special users still remove the question
                disciplineAction = ContactCache.isSpecialUser() ? "removeQuestion" : "";
        }

        // Skip never reaches the server. An ActionMeta with flag B toggled is saved in
        // QuestionCache and the row is redrawn, and bindContent then checks hasSecondaryFlag to
        // decide whether to show the skipped placeholder.
        if (disciplineAction.equals("skip")) {
            ActionMeta action = new ActionMeta(question_id, Tab.Question);
            action.toggleFlagB(Tab.Question);
            QuestionCache.getInstance().saveItem(action);

            RecyclerView.ViewHolder vh = holder;
            notifyItemChanged(vh.getAdapterPosition());
        }
        else if (disciplineAction.length() > 0) {
            DelayedProgressDialog progress = new DelayedProgressDialog();
            progress.show(fragment.getSupportFragmentManager(), toString());

            ReportedQuestionsRequest2 req = new ReportedQuestionsRequest2(question_id, disciplineAction);
            req.setListener(new ReportedQuestionsRequest2.ReportedQuestionsListener() {
                @Override
                public void onSuccess() {
                    progress.finishProgress();

                    // On success the row is removed without a toast, unlike the flagging path.
                    int pos = indexOfQuestion(question_id);
                    if (pos >= 0) {
                        items.remove(pos);
                        notifyItemRemoved(pos);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    progress.finishProgress();
                    UiUtils.showToast(holder.itemView.getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
            });
            req.send();
        }

        // Runs for every outcome, including skip and the empty no-op case.
        stopPlayerForTag(question_id);
    }

    /**
     * Applies the same local flag toggle as the skip decision, reached by tapping the skipped
     * placeholder text. The redraw makes bindContent evaluate the flag again.
     */
    private void onSkipClick(String question_id, ReportedQuestionViewHolder holder, View v) {
        ActionMeta action = new ActionMeta(question_id, Tab.Question);
        action.toggleFlagB(Tab.Question);
        QuestionCache.getInstance().saveItem(action);

        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * ChatText.splitAtSign splits the content into a file name and an optional caption, which is
     * empty when there is only one part. With cached bytes the player shows at once; otherwise an
     * italic placeholder shows while Glide downloads the file with a 16000 ms timeout.
     */
    private void bindAudioMedia(ReportedQuestionViewHolder holder, String media, int position, String qID) {
        String[] split = ChatText.splitAtSign(media);
        String file = split[0];
        String message = split.length > 1 ? split[1] : "";

        holder.postText.setText(message);
        byte[] data = MediaCache2.loadAudioBytes(file);
        if (data != null) {
            holder.audioPlayer.setVisibility(View.VISIBLE);

            MediaMessage mm = new MediaMessage(file, data, qID, 0, 0);
            setupVoicePlayer(holder.audioPlayer, mm);
        }
        else {
            SpannableString ss = new SpannableString("(Media loading...)");
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
            holder.postText.setText(ss);

            RequestBuilder request = (RequestBuilder<File>) com.bumptech.glide.Glide.with(fragment).downloadOnly()
                    .load(AudioRequestFactory.buildAudioRequest(file, ScreenType.Convo))
                    .timeout(16000);
            request.into(new CustomTarget<File>() {
                @Override
                public void onResourceReady(File resource, Transition<? super File> transition) {
                    // Caching happens before the position check, so a download whose row has since
                    // been rebound still lands in MediaCache2, and the next bind of that question
                    // finds it.
                    MediaCache2.copyAudioToCache(file, resource);
                    // the holder may have been rebound to another item meanwhile
                    if (holder.getAdapterPosition() != position) return;

                    holder.audioPlayer.setVisibility(View.VISIBLE);
                    // The bytes are read back from the cache rather than from the downloaded File.
                    byte[] fileData = MediaCache2.loadAudioBytes(file);
                    MediaMessage mm = new MediaMessage(file, fileData, qID, 0, 0);
                    setupVoicePlayer(holder.audioPlayer, mm);
                    holder.postText.setText(message);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // Uses the same stale-row guard as the success path, so a failure for a row
                    // that now shows other content is ignored.
                    if (holder.getAdapterPosition() != position) return;
                    holder.postText.setText("Failed to Download");
                }

                @Override public void onLoadCleared(Drawable placeholder) { }
            });
        }
    }

    /**
     * Images are always requested and cached as PNG. A cached bitmap is shown above the caption;
     * otherwise a placeholder shows while Glide fetches the bitmap with a 16000 ms timeout.
     */
    private void bindImageMedia(ReportedQuestionViewHolder holder, String media, int position) {
        String[] split = ChatText.splitAtSign(media);
        String label = split.length > 1 ? split[1] : "";
        String file = split[0];
        ImageFormat format = ImageFormat.PNG;

        Bitmap bitmap = MediaCache2.loadCachedBitmap(file, format);
        if (bitmap != null) {
            Resources res = fragment.getResources();
            BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to the bitmap's pixel size; the top slot places the image above the label.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

            holder.postText.setText(label);
            holder.postText.setCompoundDrawables(null, drawable, null, null);
        }
        else {
            SpannableString ss = new SpannableString("(Media loading...)");
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
            holder.postText.setText(ss);

            RequestBuilder request = (RequestBuilder<Bitmap>) com.bumptech.glide.Glide.with(fragment).asBitmap()
                    .load(ImageRequestBuilder.buildImageRequest(file, format, ScreenType.Convo))
                    .timeout(16000);
            request.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // The bitmap is saved under the file name plus ".png" before the stale-row
                    // check, so later binds can find it in the cache.
                    final String fileName = file + ".png";
                    MediaCache2.saveBitmap(fileName, resource);
                    // the holder may have been rebound to another item meanwhile
                    if (holder.getAdapterPosition() != position) return;

                    // The displayed bitmap is re-read from MediaCache2 instead of using the
                    // downloaded resource directly.
                    Bitmap bitmap = MediaCache2.loadCachedBitmap(file, ImageFormat.PNG);

                    Resources res = fragment.getResources();
                    BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    holder.postText.setText(label);
                    holder.postText.setCompoundDrawables(null, drawable, null, null);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (holder.getAdapterPosition() != position) return;
                    holder.postText.setText("Failed to Download");
                }

                @Override public void onLoadCleared(Drawable placeholder) { }
            });
        }
    }

    /**
     * Packs the report details and the row position into the dialog's arguments and registers this
     * adapter as the listener, so the choice comes back through onDisciplineAction.
     */
    private void showReportDialog(String threadID, String reportBy, String reportReason, int position) {
        AdminQuestionsUserDialog dialog = new AdminQuestionsUserDialog();
        Bundle args = new Bundle();
        args.putString("threadID", threadID);
        args.putString("reportBy", reportBy);
        args.putString("reportReason", reportReason);
        args.putInt("pos", position);
        dialog.setArguments(args);
        dialog.setListener(this);
        dialog.show(fragment.getSupportFragmentManager(), "Reporting Options");
    }

    @Override
    public void onDisciplineAction(String threadID, int position) {
        // This is the second step of the avatar flow, and the discipline dialog's submit returns
        // to onDisciplineSubmitted. The player matched by the ID is released when the dialog
        // opens.
        AdminQuestionsDisciplineDialog dialog = new AdminQuestionsDisciplineDialog();
        Bundle args = new Bundle();
        args.putString("threadID", threadID);
        args.putInt("pos", position);
        dialog.setArguments(args);
        // "pos" is passed on to the submit callback.
        dialog.setListener(this);
        dialog.show(fragment.getSupportFragmentManager(), "AdminQuestionsDisciplineDialog");
        stopPlayerForTag(threadID);
    }

    @Override
    public void onReport(String curUsername) {
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which shrinks as rows are removed after server success.
        return items.size();
    }

    /**
     * Gives the view only the label and kind for display; the bytes are handed over in onPlayClick
     * on the first play.
     */
    private void setupVoicePlayer(VoicePlayerView player, MediaMessage mm) {
        player.setMedia(mm.label, mm.kind);
        player.setPlayListener(v -> onPlayClick(mm, player, v));
    }

    private void bindActionButton(ReportedQuestionViewHolder holder, String questionID) {
        // The expression reduces to !readOnly || isSpecialUser(), so special users may act even on
        // read-only lists. The text color follows the enabled state.
        holder.actionButton.setEnabled(!readOnly || (readOnly && ContactCache.isSpecialUser()));
        if (holder.actionButton.isEnabled()) {
            holder.actionButton.setTextColor(fragment.getColor(R.color.colorAccent));
        }
        else {
            holder.actionButton.setTextColor(fragment.getColor(R.color.lightgray));
        }

        // The listener is set again on each bind so it captures this row's question ID.
        holder.actionButton.setOnClickListener(v -> onDecisionSubmit(holder, questionID, v));
    }

    private void bindContent(ReportedQuestionViewHolder holder, String convoType, String content, String questionID) {
        // Clears the click listener, compound drawable and audio player left by a previous row,
        // because holders are reused.
        holder.postText.setOnClickListener(null);
        holder.postText.setCompoundDrawables(null, null, null, null);

        holder.audioPlayer.setVisibility(View.GONE);
        holder.audioPlayer.setMedia("", 0);

        QuestionCache cache = QuestionCache.getInstance();
        ActionMeta action = cache.getItem(questionID);
        // A skipped question shows only a placeholder and hides the decision options. This runs
        // after onBindViewHolder's setOptionsEnabled call, so the skipped state wins.
        if (action.hasSecondaryFlag(Tab.Question)) {
            holder.postText.setText("(Skipped, tap to unhide)");
            setOptionsEnabled(holder, false);
            holder.postText.setOnClickListener(v -> onSkipClick(questionID, holder, v));
        }
        else {
            if(convoType.equals("convomessage")) {
                holder.postText.setText(content);
            }
            else if(convoType.equals("convoimage")) {
                // The bind-time adapter position goes to the media binders, whose download
                // callbacks compare it with the holder's current position to detect a rebound
                // holder.
                bindImageMedia(holder, content, holder.getAdapterPosition());
            }
            else if(convoType.equals("convoaudio")) {
                bindAudioMedia(holder, content, holder.getAdapterPosition(), questionID);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        final ReportedQuestionViewHolder holder = (ReportedQuestionViewHolder) vh;
        final String qID = getItem(position).get("username");
        final String content = getItem(position).get("text");
        final String convoType = getItem(position).get("convoType");
        final String reportBy = getItem(position).get("reportBy");
        final String reportReason = getItem(position).get("reportReason");

        final int anonWorldResID = R.drawable.notification_anonymous_world;
        // The avatar is always set to the anonymous-world drawable; no user image is loaded here.
        holder.profileImage.setImageResource(anonWorldResID);

        // Special users get the report dialog on a single tap. A double tap opens the profile
        // named by the first segment of the question ID.
        if (ContactCache.isSpecialUser()) {
            String username = ContactCache.firstSegment(qID);
            final String profileName = username;
            holder.profileImage.setOnClickListener(new ProfileClickListener() {
                @Override
                public void onDoubleClick() {
                    // A Stranger profile is added first when the name is not already among the
                    // contacts.
                    if (!ContactCache.getInstance().getContacts().containsKey(profileName)) {
                        UserProfile profile = new UserProfile("name", profileName, UserRelation.Stranger);
                        ContactCache.getInstance().addContact(profile);
                    }

                    Intent intent = ProfileActivity.createIntent(fragment, ProfileActivity.ProfileMode.AddReport, profileName);
                    fragment.startActivity(intent);
                }

                @Override
                public void onSingleClick() {
                    // The position is read at tap time rather than captured at bind time.
                    showReportDialog(qID, reportBy, reportReason, holder.getAdapterPosition());
                }
            });
        }
        else if (!readOnly) {
            holder.profileImage.setOnClickListener(v -> onReportClick(qID, reportBy, reportReason, holder, v));
        }
        else {
            // The listener is cleared so a recycled holder does not keep one from an earlier bind.
            holder.profileImage.setOnClickListener(null);
        }

        // Unchecks each button and the group so a reused holder starts with no decision selected.
        // With no check, onDecisionSubmit falls to its default case.
        holder.skipButton.setChecked(false);
        holder.doNothingButton.setChecked(false);
        holder.downgradeButton.setChecked(false);
        holder.removeButton.setChecked(false);
        holder.radioGroup.clearCheck();
        setOptionsEnabled(holder, !readOnly);

        bindContent(holder, convoType, content, qID);
        bindActionButton(holder, qID);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still supplies the layout params.
        View v = fragment.getLayoutInflater().inflate(R.layout.item_admin_questions_reported, parent, false);
        return new ReportedQuestionViewHolder(v);
    }

    /**
     * Looks up the row's views once per holder, so binding avoids repeated findViewById calls.
     */
    private static class ReportedQuestionViewHolder extends RecyclerView.ViewHolder {
        protected boolean dismissed = false;
        private final ImageView profileImage;
        private final TextView postText;
        private final RadioGroup radioGroup;
        private final RadioButton skipButton;
        private final RadioButton doNothingButton;
        private final RadioButton downgradeButton;
        private final RadioButton removeButton;
        private final Button actionButton;
        private final VoicePlayerView audioPlayer;

        public ReportedQuestionViewHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.profileImage);
            postText = v.findViewById(R.id.postText);
            radioGroup = v.findViewById(R.id.radioGroup);
            skipButton = v.findViewById(R.id.skip);
            doNothingButton = v.findViewById(R.id.doNothing);
            downgradeButton = v.findViewById(R.id.downgrade);
            removeButton = v.findViewById(R.id.removeQuestion);
            actionButton = v.findViewById(R.id.btnAct);
            audioPlayer = v.findViewById(R.id.audioView);
        }
    }
}
