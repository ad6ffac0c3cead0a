/*
 * Shows (name, message) pairs as rows and opens a preview when a row is tapped. Binding classifies
 * each message with ChatText.detectContentType, marks photo and audio rows in the name line, and
 * stores the MessageKind as the text view's tag. The click handler reads that tag back to choose
 * an image preview, an audio preview or a text dialog. When media is not yet in MediaCache2, it is
 * fetched on a new thread before the preview activity starts.
 */
package app.admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.AudioPreviewActivity;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;

import app.cache.ChatText;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.ScreenType;

import app.network.AudioDownloader;
import app.network.ImageFetcher;

import java.util.List;

public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AppCompatActivity activity;
    private List<Pair<String, String>> items;


    public PreviewAdapter(AppCompatActivity activity, List<Pair<String, String>> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Holds the given list by reference and redraws every row.
     */
    public void setItems(List<Pair<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        TextHolder holder = (TextHolder)viewHolder;
        Pair<String,String> p = items.get(i);
        ((TextHolder)holder).usernameView.setText(p.first);
        // The kind depends on both the name and the text; kinds other than Image or Audio keep the
        // plain name.
        MessageKind cType = ChatText.detectContentType(p.first, p.second);
        // For example, name X with a photo message shows "X (Photo)" above the unchanged message
        // text.
        if (cType == MessageKind.Image) {
            ((TextHolder)holder).usernameView.setText(p.first + " (Photo)");
            ((TextHolder)holder).textView.setText(p.second);
        } else if (cType == MessageKind.Audio) {
            ((TextHolder)holder).usernameView.setText(p.first + " (Audio)");
            ((TextHolder)holder).textView.setText(p.second);
        } else {
            ((TextHolder)holder).textView.setText(p.second);
        }
        ((TextHolder)holder).textView.setTag(cType);  // Read when the item is clicked
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = activity.getLayoutInflater().inflate(R.layout.item_admin_questions, viewGroup, false);
        return new TextHolder(v);
    }


    private static class TextHolder extends RecyclerView.ViewHolder {

        private TextView usernameView;
        private TextView textView;


        /**
         * This does blocking work, so it runs on the thread started in onItemClick. The cache is
         * probed by path in PNG format but saved under path + ".png", and the preview activity
         * then gets the bare path.
         */
        private static void openImagePreview(String cachePath, View rootView) {
            // Save to cache if not cached yet
            if (MediaCache2.loadCachedBitmap(cachePath, ImageFormat.PNG) == null) {
                ImageFetcher imgF = new ImageFetcher(cachePath, ImageFormat.PNG, ScreenType.Convo);
                Bitmap bmp = imgF.loadBitmap();
                MediaCache2.saveBitmap(cachePath + ".png", bmp);
            }

            Intent intent = ImagePreviewActivity.createIntent(rootView.getContext(), cachePath, true);
            rootView.getContext().startActivity(intent);
        }


        /**
         * Follows the same pattern for audio: AudioDownloader fetches the bytes only when
         * MediaCache2 has none for the path.
         */
        private static void openAudioPreview(String cachePath, View rootView) {
            // Save to cache if not cached yet
            if (MediaCache2.loadAudioBytes(cachePath) == null) {
                MediaCache2.saveAudioBytes(cachePath, new AudioDownloader(cachePath, ScreenType.Convo).fetchAudio());
            }

            Intent intent = AudioPreviewActivity.createIntent(rootView.getContext(), cachePath);
            rootView.getContext().startActivity(intent);
        }


        /**
         * Kinds other than Image, Audio or Text do nothing. For media, the first piece that
         * ChatText.splitAtSign returns for the shown text is used as the cache path.
         */
        private void onItemClick(View rootView, View v) {
            if (textView.getTag() == MessageKind.Image) {
                // Image
                String pathToImage = ChatText.splitAtSign(textView.getText().toString())[0];
                new Thread(() -> openImagePreview(pathToImage, rootView)).start();
            } else if (textView.getTag() == MessageKind.Audio) {
                // Audio
                String pathToAudio = ChatText.splitAtSign(textView.getText().toString())[0];
                new Thread(() -> openAudioPreview(pathToAudio, rootView)).start();
            } else if (textView.getTag() == MessageKind.Text) {
                // Text, no background work, just show a dialog containing the text
                UiUtils.showInfoDialog(rootView.getContext(), "", textView.getText().toString());
            }
        }

        private TextHolder(View v) {
            super(v);
            usernameView = v.findViewById(R.id.username);
            textView = v.findViewById(R.id.text);
            // The whole row is the click target, so v and view are the same view.
            v.setOnClickListener(view -> {
                onItemClick(v, view);
            });
        }
    }
}
