/*
 * Displays one bitmap full screen in a zoomable view, with the action bar hidden and a black
 * navigation bar. The name passed to createIntent is looked up in MediaCache2 as a PNG when
 * loadFromCache is true, and otherwise in the BitmapCache singleton.
 */
package co.ralvovel.ralvovel.ui.caption;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import app.cache.BitmapCache;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.model.ImageFormat;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ImagePreviewActivity extends RalvoVelBaseActivity {

    /*
     * Create and save an intent for this activity
     * @param context
     * @param imageFile
     * @param isCacheName
     * @return the intent
     */
    public static Intent createIntent(Context context, String imageFile, boolean isCacheName)
    {
        Intent intent = new Intent(context,ImagePreviewActivity.class );
        intent.putExtra( "imageName", imageFile );
        // Selects the lookup path in loadImage; when the extra is absent it defaults to false, so
        // the BitmapCache path is used.
        intent.putExtra( "loadFromCache", isCacheName );
        return intent;
    }

   /*
    * Load the bitmap either from the media cache or the bitmap cache and show it.
    */
    protected void loadImage()
    {
        String imageFile = this.getIntent().getStringExtra("imageName");
        Bitmap bitmap = null;
        if ( getIntent().getBooleanExtra("loadFromCache", false)) {
            bitmap = MediaCache2.loadCachedBitmap(imageFile, ImageFormat.PNG);
        }
        else {
            bitmap = BitmapCache.getInstance().loadBitmap(imageFile);
        }
        if ( bitmap != null ) {
            SubsamplingScaleImageView iv = (SubsamplingScaleImageView) findViewById(R.id.imageView);
            iv.setImage(ImageSource.bitmap(bitmap));
            // Caps zoom at a scale of 5; a double tap zooms in and moves the tapped point to the
            // centre of the screen.
            iv.setMaxScale(5);
            iv.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        }
        else {
            // A missing bitmap leaves the view empty, but the screen stays open and the window
            // styling below is still applied.
            UiUtils.showToast(this, "No image loaded", Toast.LENGTH_SHORT );
        }

        if ( getSupportActionBar() != null)
            getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.BLACK);
    }

    /*
     * Create this activity
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);
        loadImage();

    }
}
