package app.answer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.conversation.AdminFlagRemoveDialog;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.conversation.ReportInappropriateDialog;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.QuestionCache;
import app.cache.UiUtils;

import app.data.Conversation;
import app.data.QuestionItem;

import app.model.MessageKind;

import app.network.ConvoReportTask;
import app.network.FlagConvo;

import java.util.List;

/**
 * Shows the cached questions as rows and handles decline, answer, listen and the report menu; also
 * receives the results of both report dialogs.
 */
public class QuestionAdapter extends RecyclerView.Adapter implements AdminFlagRemoveDialog.RefreshListener, ReportInappropriateDialog.ReportListener {
    private AppCompatActivity activity;
    private List<QuestionItem> questions;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Row index saved when a report dialog opens; the dialog callbacks read it later to find the
     * question. It starts at 0.
     */
    private int selectedPosition;

    public QuestionAdapter(AppCompatActivity activity) {
        this.activity = activity;
        questions = QuestionCache.getInstance().getItems();

        // Built once and shared by every row's spinner, so the menu entries are the same for all
        // questions.
        spinnerAdapter = new ArrayAdapter<>(activity,
                R.layout.support_simple_spinner_dropdown_item,
                activity.getResources().getStringArray(R.array.question_more_menu));
        spinnerAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);
    }

    private static class QuestionViewHolder extends RecyclerView.ViewHolder {
        private ImageView categoryImage;
        private ImageView genderImage;
        private ImageView thirdImage;
        private TextView questionText;
        private TextView newUserText;
        private TextView likelyText;
        private TextView listenCountText;
        private Spinner moreSpinner;
        private Button declineButton;
        private Button answerButton;
        private ImageView bowImage;
        private ImageView ageImage;

        private QuestionViewHolder(View view) {
            super(view);
            categoryImage = (ImageView) view.findViewById(R.id.categoryImage);
            genderImage = (ImageView) view.findViewById(R.id.ImageGender);
            ageImage = (ImageView) view.findViewById(R.id.ImageAge);
            thirdImage = (ImageView) view.findViewById(R.id.ImageThird);
            questionText = (TextView) view.findViewById(R.id.questionText);
            newUserText = (TextView) view.findViewById(R.id.isNewUser);
            listenCountText = (TextView) view.findViewById(R.id.listenCount);
            likelyText = (TextView) view.findViewById(R.id.isLikely);
            moreSpinner = (Spinner) view.findViewById(R.id.qustionMore);
            declineButton = (Button) view.findViewById(R.id.decline);
            answerButton = (Button) view.findViewById(R.id.answerit);
            bowImage = (ImageView) view.findViewById(R.id.bow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.item_question_answer_pull, parent, false);
        return new QuestionViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
        // Every view below is set on each bind, because holders are recycled and would otherwise
        // keep the previous question's state.
        final QuestionItem item = questions.get(position);

        int icon = ChatText.categoryIcon(item.category);
        questionHolder.categoryImage.setImageResource(icon);

        bindIcons(questionHolder, item);
        bindLikelihood(questionHolder, item);
        bindSpinner(questionHolder, item);
        bindClicks(questionHolder, item);

        // Kinds other than Text, Image and Audio get fallback text instead of an empty row.
        if (item.kind == MessageKind.Text) {
            questionHolder.questionText.setText(item.text);
        } else if (item.kind == MessageKind.Image) {
            questionHolder.questionText.setText(ChatText.photoLabel(item.text));
        } else if (item.kind == MessageKind.Audio) {
            questionHolder.questionText.setText(ChatText.audioLabel(item.text));
        } else {
            questionHolder.questionText.setText("Media type not supported. Please update app :)");
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    private void bindClicks(final QuestionViewHolder holder, final QuestionItem item) {
        // Listeners are replaced on every bind; the lambdas capture the item bound this time, not
        // the one from an earlier use of the holder.
        holder.declineButton.setOnClickListener(v -> onDeclineClick(holder, v));
        holder.answerButton.setOnClickListener(v -> onAnswerClick(holder, item, v));
        holder.questionText.setOnClickListener(v -> onListenClick(holder, item, v));
    }

    private void onDeclineClick(final QuestionViewHolder holder, View view) {
        selectQuestion(holder.getAdapterPosition());
    }

    private void onAnswerClick(final QuestionViewHolder holder, QuestionItem item, View v) {
        int position = holder.getAdapterPosition();
        // A value outside 0..size-1 means the row no longer matches the list, so the click is
        // ignored.
        if (position < 0 || position >= questions.size()) {
            return;
        }
        // The question is dropped from the cache before the screen opens; item is still held here,
        // so its fields stay readable for the intent.
        dismissQuestion(item, position);

        Intent intent = ConvoViewWorldActivity
                .createIntentWithResponses(activity, item.id, item.listenCount, item.newUser);
        activity.startActivity(intent);
    }

    /**
     * Tapping the question text does the same as the answer button.
     */
    private void onListenClick(final QuestionViewHolder holder, QuestionItem item, View v) {
        int position = holder.getAdapterPosition();
        if (position < 0 || position >= questions.size()) {
            return;
        }
        dismissQuestion(item, position);

        Intent intent = ConvoViewWorldActivity
                .createIntentWithResponses(activity, item.id, item.listenCount, item.newUser);
        activity.startActivity(intent);
    }

    private void bindLikelihood(final QuestionViewHolder holder, final QuestionItem item) {
        // The listen count moves to the opposite side from the new-user badge.
        if (item.newUser) {
            holder.newUserText.setVisibility(View.VISIBLE);
            holder.listenCountText.setGravity(Gravity.END);
        } else {
            holder.newUserText.setVisibility(View.INVISIBLE);
            holder.listenCountText.setGravity(Gravity.START);
        }

        // The listen count is shown only when it is zero.
        holder.listenCountText.setVisibility(item.listenCount==0 ? View.VISIBLE : View.INVISIBLE);

        // Hidden first so a recycled row does not keep the bow; it is shown only when both gift
        // and thank are likely.
        holder.bowImage.setVisibility(View.GONE);
        if (item.likelyGift && item.likelyThank) {
            holder.likelyText.setText(activity.getString(R.string.likelyboth));
            holder.bowImage.setVisibility(View.VISIBLE);
        } else if (item.likelyGift) {
            holder.likelyText.setText(activity.getString(R.string.likelygift));
        } else if (item.likelyThank) {
            holder.likelyText.setText(activity.getString(R.string.likelythank));
        } else {
            // Cleared so a recycled row does not show the previous question's text.
            holder.likelyText.setText("");
        }
    }

    private void bindIcons(final QuestionViewHolder holder, final QuestionItem item) {
        // ageRange and gender must not be null, since a Java switch on null throws
        // NullPointerException. Unlisted values make the icon INVISIBLE, which keeps its space in
        // the layout.
        switch (item.ageRange) {
            case Below20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_age10);
                break;
            case In20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_age20);
                break;
            case Above20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_age30);
                break;
            case Below20s_20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_age30below);
                break;
            case In20s_Above20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_age10above);
                break;
            case Below20s_Above20s: holder.ageImage.setVisibility(View.VISIBLE);
                holder.ageImage.setImageResource(R.drawable.ic_ageall);
                break;
            default: holder.ageImage.setVisibility(View.INVISIBLE);
        }
        switch (item.gender) {
            case Male:
                holder.genderImage.setVisibility(View.VISIBLE);
                holder.genderImage.setImageResource(R.drawable.ic_genderm);
                break;
            case Female:
                holder.genderImage.setVisibility(View.VISIBLE);
                holder.genderImage.setImageResource(R.drawable.ic_genderf);
                break;
            default: holder.genderImage.setVisibility(View.INVISIBLE);
        }


        if (item.showProfileIcon) {
            holder.thirdImage.setVisibility(View.VISIBLE);
            holder.thirdImage.setImageResource(R.drawable.ic_default_profile_small);
        } else holder.thirdImage.setVisibility(View.INVISIBLE);

    }

    /**
     * Out-of-range positions are ignored. The conversation must be saved to pendingConversation
     * before removeConversation runs, or the lookup would come after the removal.
     */
    private void selectQuestion(int position) {
        if (position < 0 || position >= questions.size()) return;

        ConversationStore.getInstance().pendingConversation = ConversationStore.
                getInstance().getConversation(questions.get(position).id);
        ConversationStore.getInstance().removeConversation(questions.get(position).id);

        // Every lookup above uses position before the question is dismissed here.
        dismissQuestion(questions.get(position), position);
        ListenerHub.resetNotifications();
    }

    /**
     * Cache removal is keyed by username, not by position.
     */
    private void dismissQuestion(QuestionItem question, int position) {
        QuestionCache.getInstance().removeItem(question.id);
        notifyItemRemoved(position);
    }

    private void bindSpinner(final QuestionViewHolder holder, final QuestionItem item) {
        // The shared adapter is set again and the old listener replaced on each bind, so the menu
        // always acts on the question bound now.
        holder.moreSpinner.setAdapter(spinnerAdapter);
        holder.moreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matching is on the displayed text, so the "Report" entry in question_more_menu
                // must read exactly that; other entries do nothing.
                String selected = holder.moreSpinner.getSelectedItem().toString();
                switch (selected) {
                    case "Report":
                        // Special users get the flag/remove dialog with the question's username
                        // and text; everyone else gets the report dialog marked as a question.
                        if (ContactCache.isSpecialUser()) {
                            AdminFlagRemoveDialog reportDialog = new AdminFlagRemoveDialog();
                            Bundle data = new Bundle();
                            data.putString("tousername", item.id);
                            data.putString("text", item.text);
                            reportDialog.setArguments(data);
                            reportDialog.setRefreshListener(QuestionAdapter.this::onRefresh);

                            selectedPosition = holder.getAdapterPosition();
                            reportDialog.show(activity.getSupportFragmentManager(), "Reporting Options");
                        } else {
                            ReportInappropriateDialog reportDialog = new ReportInappropriateDialog();
                            Bundle data = new Bundle();
                            data.putBoolean("isQuestion", true);
                            reportDialog.setArguments(data);
                            reportDialog.setListener(QuestionAdapter.this);

                            selectedPosition = holder.getAdapterPosition();
                            reportDialog.show(activity.getSupportFragmentManager(), "UnregisterConfirmDialog");
                        }

                        break;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override public void onRefresh() {
        // Removes the question saved when the dialog opened; indexes at or past the end are
        // ignored.
        if (selectedPosition < questions.size()) {
            dismissQuestion(questions.get(selectedPosition), selectedPosition);
        }
    }

    @Override public void onReportWithAdminAction(final String reason, final String action) {
        // Exact, case-sensitive matches; any other action sends false for both. action must not be
        // null.
        final boolean remove = action.equals("Remove");
        final boolean demote = action.equals("Demote");
        // The conversation is used without a null check, so the store must hold one for this
        // username with at least one message, whose text is sent.
        final Conversation conversation = ConversationStore.getInstance()
                .getConversation(questions.get(selectedPosition).id);

        final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show(activity.getSupportFragmentManager(), toString());

        FlagConvo task = new FlagConvo(conversation.username, "", false,
            remove, demote, conversation.messages.get(0).text);
        task.setReasonAction(reason, action);
        task.setListener(new FlagConvo.FlagConvoListener() {
            @Override public void onSuccess() {

                // The progress dialog is finished on both success and error.
                progressDialog.finishProgress();

                // On success the conversation leaves the store first, then the row is removed
                // through onRefresh.
                ConversationStore.getInstance().removeConversation(conversation.username);
                UiUtils.showToast(activity, "Question Reported", Toast.LENGTH_SHORT);
                onRefresh();
            }
            @Override public void onError(String err) {

                progressDialog.finishProgress();

                UiUtils.showToast(activity, err, Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    /**
     * Sends the whole conversation as JSON with the reason; on success the question row is
     * removed.
     */
    @Override public void onReport(String reason) {

        final Conversation conversation = ConversationStore.getInstance()
                .getConversation(questions.get(selectedPosition).id);

        final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show(activity.getSupportFragmentManager(), toString());

        String convoJson = ConvoReportTask.messagesToJson(conversation);
        ConvoReportTask task = new ConvoReportTask(conversation.username, reason, convoJson);
        task.setListener(new ConvoReportTask.ConvoReportListener() {
            @Override public void onSuccess() {
                progressDialog.finishProgress();
                UiUtils.showToast(activity, "Question reported", Toast.LENGTH_SHORT);
                onRefresh();
            }
            @Override public void onError(String errMsg) {
                progressDialog.finishProgress();
                UiUtils.showToast(activity, errMsg, Toast.LENGTH_LONG);
            }
        });
        task.send();
    }
}
