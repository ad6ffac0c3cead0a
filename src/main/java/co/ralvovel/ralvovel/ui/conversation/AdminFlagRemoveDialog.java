/*
 * Acts on an anonymous conversation named by the tousername argument: it shows the content held in
 * the text argument, looks up question stats, and sends a flag, removal or reply through
 * FlagConvo. The layout is inflated in onCreateDialog, but the click handlers are attached in
 * onStart, once the dialog is showing. Image and audio content are fetched into MediaCache2 on a
 * background thread before the matching preview activity is started with the cache name. A
 * successful submit either records the typed text as a sent message or removes the conversation
 * and notifies the optional RefreshListener.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.core.AppContext;

import app.data.ChatMessage;
import app.data.Conversation;

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.GenderFilter;
import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ReadState;
import app.model.ScreenType;
import app.model.TopicCategory;

import app.network.AudioDownloader;
import app.network.FetchQuestionStatsTask;
import app.network.FlagConvo;
import app.network.ImageFetcher;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.AudioPreviewActivity;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;

import java.util.HashMap;

/*
 *Perform administration operations on an anonymous conversation.
 */
public class AdminFlagRemoveDialog extends DialogFragment {

    private RefreshListener refreshListener;

    /**
     * Called only after a successful submit with an empty message, once the conversation has been
     * removed and the dialog dismissed.
     */
    public interface RefreshListener {
        public void onRefresh();
    };

    @Keep
    public AdminFlagRemoveDialog()
    {
    }

    private void showImage( String fileName ) {
        ImageFormat format  = ImageFormat.PNG;
        Bitmap bitmap = MediaCache2.loadCachedBitmap(fileName, format);
        // On a cache miss the image is fetched synchronously and then saved, so this runs on the
        // thread started in openMessageContent.
        if ( bitmap == null ) {
            ImageFetcher imageFetcher = new ImageFetcher(fileName, format, ScreenType.Convo);
            bitmap = imageFetcher.loadBitmap();
            MediaCache2.saveBitmap(fileName + ".png" ,bitmap );
        }
        // The true flag makes ImagePreviewActivity read the name back through MediaCache2 as a
        // PNG.
        Intent i = ImagePreviewActivity.createIntent(this.getActivity(),fileName,true);
        this.getActivity().startActivity(i);
    }

    private void showAudio( String fileName ) {
        byte [] bytes = MediaCache2.loadAudioBytes(fileName);

        // Missing audio is downloaded synchronously and cached under the same name that
        // AudioPreviewActivity later loads.
        if ( bytes == null) {
            AudioDownloader audioDownloader = new AudioDownloader(fileName,ScreenType.Convo);
            bytes = audioDownloader.fetchAudio();
            MediaCache2.saveAudioBytes(fileName,bytes);
        }

        Intent i = AudioPreviewActivity.createIntent(this.getActivity(),fileName);
        this.getActivity().startActivity(i);
    }

    private void onExpandClicked(View v)
    {
        openMessageContent();
    }

    private void onStatsClicked(View v)
    {
        showStats();
    }

    private void onSendClicked(View v) {
        submitFlag();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The positive button gets a null listener here; onStart replaces its click handler, so
        // pressing Send no longer dismisses the dialog by itself and it closes only after
        // FlagConvo succeeds.
        builder.setView(inflater.inflate(R.layout.dialog_admin_convo, null))
                .setTitle(getArguments().getString("tousername"))
                .setPositiveButton("Send", null)
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    public void openMessageContent()
    {
        String rawMessage = getArguments().getString("text");
        String username = getArguments().getString("tousername");
        MessageKind kind = ChatText.detectContentType(username, rawMessage);
        if ( kind == MessageKind.Image ) {
            // The file name is the first element returned by splitAtSign.
            String [] parts = ChatText.splitAtSign(rawMessage);
            String fileName = parts[0];
            // Loading may go to the network, so it runs on a new thread.
            new Thread(() -> showImage(fileName)).start();
        }
        else if ( kind == MessageKind.Audio ) {
            String [] parts = ChatText.splitAtSign(rawMessage);
            String fileName = parts[0];
            new Thread(() -> showAudio(fileName)).start();
        }
        else {
            // Any other kind, such as plain text, is shown as it is in an info dialog titled with
            // the user name.
            UiUtils.showInfoDialog(getActivity(), username, rawMessage);
        }
    }

    public void submitFlag()
    {
        String message = ((EditText)getDialog().findViewById(R.id.flagmessage)).getText().toString();
        // Each radio state is read separately and passed to FlagConvo along with the typed text,
        // which may be empty.
        boolean sendout = ((RadioButton)getDialog().findViewById(R.id.sendout)).isChecked();
        boolean flag = ((RadioButton)getDialog().findViewById(R.id.flag)).isChecked();
        boolean remove = ((RadioButton)getDialog().findViewById(R.id.remove)).isChecked();

        String tousername = getArguments().getString("tousername");
        String username = tousername;

        FlagConvo flagConvo = new FlagConvo(tousername, message, sendout, remove, flag);
        flagConvo.setListener(new FlagConvo.FlagConvoListener() {
            @Override
            public void onSuccess() {
                // With text, the reply is kept in the local store as a Self message in a read,
                // answered conversation; the refresh listener is not called on this path.
                if(message.length() > 0) {
                    ConversationStore.getInstance().setAnswerState(username, AnswerState.NotApplicable);
                    ChatMessage cm = new ChatMessage(username, message, Perspective.Self,"", MessageKind.Text);
                    Conversation convo = new Conversation( cm.username, ConversationType.WorldAnonymousRecived,  ReadState.Read, AnswerState.Answered, TopicCategory.General, false, GenderFilter.All, AgeRange.All,  false);
                    ConversationStore.getInstance().addMessage(cm, convo);
                    dismiss();
                }else {
                    // Without text the conversation is dropped from the local store, then the
                    // dialog closes and the listener is told to refresh.
                    ConversationStore.getInstance().removeConversation(username);

                    dismiss();
                    if(refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Uses the application context rather than the fragment's activity, and the dialog
                // stays open so the submit can be retried.
                UiUtils.showToast(AppContext.context,error, Toast.LENGTH_SHORT );
            }
        });

        flagConvo.send();
    }

    public void showStats()
    {
        String tousername = getArguments().getString("tousername");
        // Only the part before the first underscore is sent; for example abc_123 becomes abc, and
        // a name with no underscore is sent whole.
        String [] parts = tousername.split("_");
        String userNameSuffix = parts[0];

        FetchQuestionStatsTask fetchQuestionStatsTask = new FetchQuestionStatsTask(userNameSuffix);

        fetchQuestionStatsTask.setCallback(new FetchQuestionStatsTask.FetchQuestionStatsCallback() {
            @Override
            public void onError(String error) {
                UiUtils.showToast(AppContext.context, error, Toast.LENGTH_SHORT );
            }

            @Override
            public void onStats(HashMap<String, String> response) {
                String directed = response.get("directed");
                String responses = response.get("responses");
                String reports = response.get("reports");
                String available = response.get("available");

                // A key missing from the response prints as null in the message.
                String message = String.format("Directed %s times, responses %s, reports %s, available %s", directed, responses, reports, available );
                UiUtils.showInfoDialog(getActivity(), "Stats", message);
            }
        });
        fetchQuestionStatsTask.send();
    }

    public void setRefreshListener( RefreshListener listener) {
        this.refreshListener = listener;
    }

    /*
     * Register any listeners.
     *
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null){

            // By this point super.onStart() has shown the dialog, so its inflated views can be
            // found; each onStart attaches the same handlers again.
            TextView textHint = alertDialog.findViewById(R.id.texthint);
            String hint = "Add a text to continue conversation with user.";
            textHint.setText(hint);
            alertDialog.findViewById(R.id.expand).setOnClickListener(this::onExpandClicked);
            alertDialog.findViewById(R.id.stats).setOnClickListener(this::onStatsClicked);

            Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setOnClickListener(this::onSendClicked);
        }
    }
}
