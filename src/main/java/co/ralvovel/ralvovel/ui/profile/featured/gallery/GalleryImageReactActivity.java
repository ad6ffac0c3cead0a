/*
 * Shows an image gallery post on the inherited image preview screen and lists the reactions to it.
 * createImageReactIntent stores the image name, the username and the post id, and always sets
 * loadFromCache to true. loadImage reads the username and pid back to build the
 * ReactionListController and start it.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import android.content.Context;
import android.content.Intent;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;

public class GalleryImageReactActivity extends ImagePreviewActivity {

    private ReactionListController reactPresenter;

    @Override
    protected void loadImage() {
        // The layout is set before super.loadImage, so that the parent's image loading runs
        // against this screen's layout.
        setContentView(R.layout.activity_gallery_image_react);
        super.loadImage();
        String pid = getIntent().getStringExtra("pid");
        String username = getIntent().getStringExtra("username");

        reactPresenter = new ReactionListController(this, username, pid);
        reactPresenter.setupReactionList();
    }

    public static Intent createImageReactIntent(Context context, String imageName, String username, String pid) {
        Intent intent = new Intent(context, GalleryImageReactActivity.class);
        intent.putExtra("imageName", imageName);
        intent.putExtra("loadFromCache", true);
        intent.putExtra("username", username);
        intent.putExtra("pid", pid);
        return intent;
    }
}
