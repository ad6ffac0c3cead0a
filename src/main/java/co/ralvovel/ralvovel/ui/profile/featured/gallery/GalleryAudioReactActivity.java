/*
 * Plays an audio gallery post on the inherited audio preview screen and shows a list of reactions
 * under it. createAudioReactIntent puts the file name, username and post id into extras.
 * setupPlayer reads the username and pid back from those extras to build and start the
 * ReactionListController.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import android.content.Context;
import android.content.Intent;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.AudioPreviewActivity;

public class GalleryAudioReactActivity extends AudioPreviewActivity {

    private ReactionListController reactPresenter;

    @Override
    protected void setupPlayer() {
        // The layout must be set before super.setupPlayer, so that the parent's player setup works
        // against this screen's layout.
        setContentView(R.layout.activity_gallery_audio_react);
        super.setupPlayer();

        String pid = getIntent().getStringExtra("pid");
        String username = getIntent().getStringExtra("username");

        reactPresenter = new ReactionListController(this, username, pid);
        reactPresenter.setupReactionList();
    }

    public static Intent createAudioReactIntent(Context context, String fileName, String username, String pid) {
        Intent intent = new Intent(context, GalleryAudioReactActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("username", username);
        intent.putExtra("pid", pid);
        return intent;
    }
}
