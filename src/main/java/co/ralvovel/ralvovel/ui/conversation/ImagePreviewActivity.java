/*
 * Shows one bitmap full screen with pinch and double-tap zoom. createIntent packs an image name
 * and a source flag into extras, and onCreate reads them back, picks where the bitmap comes from
 * and hands it to the zoomable view, or shows a short toast when no bitmap is found. The action
 * bar is hidden and the navigation bar is drawn black so that the image stands against a dark
 * frame.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import util.ImageFiles;
import util.UiUtils;
import util.ImageCache;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import model.ImageFormat;

public class ImagePreviewActivity extends RalvoVelBaseActivity {
    /**
     * Builds the launch intent; the two extra keys must match the ones read in onCreate, or the
     * activity sees a null name and a false flag.
     */
    public static Intent createIntent(Context context, String imageName, boolean loadFromCache) {

        Intent preview = new Intent(context, ImagePreviewActivity.class);
        preview.putExtra("imageName", imageName);
        preview.putExtra("loadFromCache", loadFromCache);
        return preview;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);

        String imageName = getIntent().getStringExtra("imageName");
        // A missing extra reads as false, so the ImageCache branch is taken.
        boolean loadFromCache = getIntent().getBooleanExtra("loadFromCache", false);

        Bitmap bitmap = null;
        // When the flag is true the bitmap is read through ImageFiles as PNG; when false it is
        // taken from the shared ImageCache instance.
        if(loadFromCache) {
            bitmap = ImageFiles.loadBitmap(imageName, ImageFormat.PNG);
        } else {
            bitmap = ImageCache.getInstance().getBitmap(imageName);
        }

        // Either source can yield null; the view is then left empty and the user only gets the
        // toast.
        if(bitmap != null) {
            SubsamplingScaleImageView scaleImageView = findViewById(R.id.imageView);
            scaleImageView.setImage(ImageSource.bitmap(bitmap));
            // Caps zoom at five times the scale.
            scaleImageView.setMaxScale(5f);
            // A double tap zooms in and moves the tapped point to the centre of the view.
            scaleImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        } else {
            UiUtils.show(this, "No image loaded", Toast.LENGTH_SHORT);
        }


        // getSupportActionBar returns null when the theme has no action bar, so it is checked
        // before hiding.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Draw a black navigation bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The navigation bar colour only takes effect because the flag above lets the window draw
        // the system bar backgrounds.
        getWindow().setNavigationBarColor(Color.BLACK);
    }
}
