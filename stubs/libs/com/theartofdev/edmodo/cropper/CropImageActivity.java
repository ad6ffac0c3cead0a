// Replacement for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper), for this build.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the source image to the requested aspect ratio around its centre, scales it to fit the
 * requested size, saves it as a JPEG in the cache folder and returns its Uri.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity shows no layout and finishes at once, unlike the library's, which shows a
        // crop screen and waits for the user.
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent result = new Intent();
        try (InputStream is = getContentResolver().openInputStream((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            // No EXIF rotation is applied, unlike the library, so a photo stored sideways stays
            // sideways.
            Bitmap src = BitmapFactory.decodeStream(is);
            int w = src.getWidth(), h = src.getHeight();
            int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (ax > 0 && ay > 0) {
                if (w * ay > h * ax) w = h * ax / ay;
                else h = w * ay / ax;
            }
            Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
            int rw = in.getIntExtra(CropImage.EXTRA_WIDTH, 0), rh = in.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (rw > 0 && rh > 0 && (w > rw || h > rh)) {
                float scale = Math.min(rw / (float) w, rh / (float) h);
                out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            }
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (FileOutputStream os = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            result.putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, String.valueOf(e));
            setResult(204, result);
        }
        finish();
    }
}
