/*
 * Stores and reads cached images and audio in the app's internal files directory, decodes and
 * downsamples images from content URIs, composes a shareable image, and writes photos to the
 * public gallery. A single instance holds the directory paths and default profile bitmap; init
 * must run on getInstance() before any path method, since the static helpers read
 * instance.filesDir. Size and audio limits are mutable statics switched by setHighQuality and read
 * by the decode and share-image code. createShareIntent depends on createShareImage writing
 * share_image.png first.
 */
package app.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import co.ralvovel.ralvovel.R;

import app.backup.ErrorLogger;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.model.ImageFormat;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.VoicePitch;

import app.settings.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaCache2 {

    private static MediaCache2 instance = null;

    private String filesDir;
    private File pictureDir;
    /**
     * Decoded once in init; null until then.
     */
    public Bitmap defaultProfile;

    /**
     * Image and audio limits; the initial values equal the low-quality branch of setHighQuality.
     */
    private static int smallSize = 600;
    private static int maxWidth = 1000;
    private static int maxHeight = 1200;
    private static int mediumSize = 1000;

    public static int sampleRate = 44100;
    public static int bitRate = 44000;

    private MediaCache2() {}

    public static boolean isGifUrl(String url) {
        // All four must hold: the user's auto-load photo preference, an https scheme, a .gif
        // ending and a match against the platform web-URL pattern.
        return UserPrefs.getInstance().cache.isAutoLoadPhoto() && URLUtil.isHttpsUrl(url) && url.endsWith(".gif") && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Returns 0 when no cached file exists, otherwise its last-modified time in milliseconds.
     */
    public static long getCachedImageTime(String id, ImageFormat type) {
        String localPath = MediaCache2.getFilePath(id + MediaCache2.getFileSuffix(type));
        File imgFile = new File(localPath);
        if (!imgFile.exists()) return 0;
        return imgFile.lastModified();
    }

    /**
     * Returns null both when the file is missing and on a read error; readAudioFile instead
     * returns an empty array on error.
     */
    public static byte[] loadAudioBytes(String id) {
        try {
            String localPath = getFilePath(id + ".m4a");
            File audioFile = new File(localPath);
            if (!audioFile.exists()) return null;

            byte[] temp = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(audioFile);

            int numBytes;
            while ((numBytes = fis.read(temp)) != -1) {
                baos.write(temp, 0, numBytes);
            }
            fis.close();

            return baos.toByteArray();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error load Audio from InternalStorage (sync): " + e.toString());
            return null;
        }
    }

    public static Bitmap loadCachedBitmap(String id, ImageFormat type) {
        try {
            // Non-PNG formats add no suffix, so their cache file is named by the bare id.
            String localPath = getFilePath(id + getFileSuffix(type));
            File imgFile = new File(localPath);
            if (!imgFile.exists()) return null;
            FileInputStream fis = new FileInputStream(localPath);
            Bitmap b = BitmapFactory.decodeStream(fis);
            fis.close();
            return b;
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error load image from InternalStorage (sync): " + e.toString());
            return null;
        }
    }

    /**
     * Writes JPEG data at quality 100 whatever extension the name carries, overwriting any
     * existing file; null name or bitmap does nothing.
     */
    public static void saveBitmap(String name, Bitmap bitmap) {
        if (bitmap == null || name == null) return;
        String path = getFilePath(name);

        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error saving image to InternalStorage (sync): " + e.toString());
        }
    }

    /**
     * Streams the source in 1 KB chunks into name.m4a in the files directory; a null file is
     * ignored and errors are logged, not thrown.
     */
    public static void copyAudioToCache(String name, File file) {
        if (file == null) return;
        String path = getFilePath(name + ".m4a");

        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(path)) {

            byte[] buff = new byte[1024];
            int read;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error saving audio to cache: " + e.toString());
        }
    }

    public static void saveAudioBytes(String name, byte[] bytes) {
        // Null or empty data is skipped, so an existing cached file is left as it was.
        if (bytes == null || bytes.length == 0) return;
        String path = getFilePath(name + ".m4a");
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error saving audio to cache: " + e.toString());
        }
    }

    /**
     * Sample rate stays 44100 in both modes; only image limits and bit rate change.
     */
    public static void setHighQuality(boolean high) {
        if (high) {
            smallSize = 900;
            maxWidth = 1200;
            maxHeight = 1600;
            mediumSize = 1200;

            sampleRate = 44100;
            bitRate = 56000;
        } else {
            smallSize = 600;
            maxWidth = 1000;
            maxHeight = 1200;
            mediumSize = 1000;

            sampleRate = 44100;
            bitRate = 44000;
        }
    }

    public static void writeAudioFile(byte[] data) {
        try {
            // Always targets the fixed path s_normal.m4a, replacing the previous recording.
            File f = new File(getNamedFilePath(VoicePitch.normal, "m4a"));
            FileOutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error AudioBytesToFile: " + e.toString());
        }
    }

    public static byte[] readAudioFile(String filePath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int readNum; (readNum = fis.read(buf)) != -1; ) {
                bos.write(buf, 0, readNum);
            }
            fis.close();

            return bos.toByteArray();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error AudioToBytes: " + e.toString());
        }

        return new byte[0];
    }

    public static int getMediumSize() {
        return mediumSize;
    }

    /**
     * Only PNG maps to an extension; every other format returns an empty suffix.
     */
    public static String getFileSuffix(ImageFormat type) {
        switch (type) {
            case PNG: return ".png";
            default: return "";
        }
    }

    public static int getSmallSize() {
        return smallSize;
    }

    public static byte[] compressJpeg(Bitmap bitmap, boolean small) {
        if (bitmap == null) return new byte[0];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 85 for small images, 100 otherwise.
        bitmap.compress(Bitmap.CompressFormat.JPEG, small ? 85 : 100, stream);
        return stream.toByteArray();
    }

    public static byte[] compressWebp(Bitmap bitmap) {
        if (bitmap == null) return new byte[0];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, stream);
        return stream.toByteArray();
    }

    public static Drawable toRoundedDrawable(Resources res, Bitmap bitmap, float radiusRatio) {
        if (bitmap == null) return null;
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(res, bitmap);
        // Radius is width divided by the ratio, so a ratio of 2 on a square bitmap gives a circle.
        rounded.setCornerRadius(rounded.getIntrinsicWidth() / radiusRatio);
        rounded.setAntiAlias(true);
        return rounded;
    }

    // Doubles the sample size until both halved dimensions fit, then doubles once more if that lands closer to the request
    private static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Example: a 4000x3000 source with request 1000x1200 exceeds the height, halves are 2000
        // and 1500; the loop goes 1 to 2 (1500 >= 1200) to 4 (2000/2 = 1000 >= 1000) and stops.
        // Width is larger, and |1000-500| is not below |1000-1000|, so it returns 4 and the image
        // decodes at 1000x750.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

            if (height >= width) {
                if (Math.abs(reqHeight - (halfHeight / inSampleSize)) < Math.abs(reqHeight - (height / inSampleSize)))
                    inSampleSize *= 2;
            } else {
                if (Math.abs(reqWidth - (halfWidth / inSampleSize)) < Math.abs(reqWidth - (width / inSampleSize)))
                    inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Creates the gallery folder if needed, names the file by the current millisecond time with a
     * .jpg suffix, and asks the media scanner to index it when a context is given.
     */
    private File createTempImageFile(Context ctx) throws IOException {
        if (!pictureDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pictureDir.mkdirs();
        }

        File photo = File.createTempFile("" + ChatText.nowMillis(), ".jpg", instance.pictureDir);

        if (ctx != null) {
            MediaScannerConnection.scanFile(ctx, new String[]{photo.getAbsolutePath()}, null, null);
        }

        return photo;
    }

    /**
     * Synchronized because every call writes the same share_image.png; the canvas matches the
     * bitmap, or maxWidth x maxHeight when there is none.
     */
    public static synchronized void createShareImage(Context ctx, String text, Bitmap bitmap, int logoResId) {
        Rect bounds = getBoundsRect(bitmap);
        Bitmap image = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        if (bitmap != null) {
            float scale = bounds.width() / bitmap.getWidth();
            // Centres the scaled bitmap vertically on the canvas.
            float offsetY = (bounds.height() - bitmap.getHeight() * scale) / 2f;
            Matrix matrix = new Matrix();
            matrix.postTranslate(0f, offsetY);
            matrix.preScale(scale, scale);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAntiAlias(true);

            // The color filter darkens the picture only when text will be drawn over it.
            if (text != null && text.length() > 0) {
                paint.setFilterBitmap(true);
                paint.setColorFilter(new LightingColorFilter(-6776680, 0));
            }

            canvas.drawBitmap(bitmap, matrix, paint);
        } else {
            // Without a bitmap the whole canvas is filled with the accent color.
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
        }

        if (text != null && text.length() > 0) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            // Base size comes from the text length in dp, e.g. 250 characters gives 56 dp, which
            // is 112 px at density 2.
            textPaint.setTextSize(dpToPx(ctx.getResources(), getShareTextSize(text.length())));
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);

            canvas.save();
            StaticLayout mTextLayout = new StaticLayout(text, textPaint, canvas.getWidth() - 10, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            // Shrinks the font by 5 px per pass until the laid-out text is no taller than the
            // canvas.
            while (mTextLayout.getHeight() > canvas.getHeight()) {
                textPaint.setTextSize(textPaint.getTextSize() - 5);
                mTextLayout = new StaticLayout(text, textPaint, canvas.getWidth() - 10, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            }

            // Offsets the text 10 px from the left and centres it in the height minus 90 px,
            // clamped at 0 so tall text starts at the top.
            canvas.translate(10, Math.max(0, (canvas.getHeight() - mTextLayout.getHeight() - 90) / 2));
            mTextLayout.draw(canvas);
            canvas.restore();
        }

        // A resource id of 0 means no watermark; otherwise a semi-transparent label is drawn
        // bottom-right with a 50x50 logo above it.
        if (logoResId != 0) {
            Rect textBounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(ContextCompat.getColor(ctx, R.color.white));
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(30);
            textPaint.setAlpha(150);
            textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            textPaint.getTextBounds("RalvoVel", 0, 8, textBounds);
            textPaint.setAntiAlias(true);
            canvas.drawText("RalvoVel", canvas.getWidth() - textBounds.width() - 10, canvas.getHeight() - textBounds.height() + 10, textPaint);

            Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ctx.getResources(), logoResId), 50, 50, false);
            canvas.drawBitmap(logo, canvas.getWidth() - logo.getWidth() - 10, canvas.getHeight() - logo.getHeight() - textBounds.height() - 20, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        // The file keeps a .png name but holds JPEG data, matching the image/jpeg type in
        // createShareIntent.
        MediaCache2.saveBitmap("share_image.png", image);
    }

    public static synchronized Intent createShareIntent(Context ctx, String text, Bitmap bitmap, int logoResId) {
        createShareImage(ctx, text, bitmap, logoResId);

        // The file must already exist, which the call to createShareImage just above ensures.
        Uri uri = FileProvider.getUriForFile(ctx, "co.ralvovel.ralvovel.fileprovider", new File(getFilePath("share_image.png")));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant flags let the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/jpeg");

        return intent;
    }

    /**
     * Uses the current quality limits, so results depend on the last setHighQuality call.
     */
    public static Bitmap decodeBitmapFromUri(ContentResolver cr, Uri imageUri) {
        return decodeSampledBitmapFromUri2(cr, imageUri, maxWidth, maxHeight);
    }

    /**
     * Opens the URI three times because each stream is consumed: once to read only the bounds,
     * once to decode at the computed sample size, and once to read the EXIF orientation. On any
     * exception it returns whatever was decoded so far, possibly null or unrotated.
     */
    public static synchronized Bitmap decodeSampledBitmapFromUri2(ContentResolver cr, Uri imageUri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap b = null;
        try {
            try (InputStream is = cr.openInputStream(imageUri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;

            try (InputStream is = cr.openInputStream(imageUri)) {
                b = BitmapFactory.decodeStream(is, null, options);
            }
            int r;
            try (InputStream is = cr.openInputStream(imageUri)) {
                ExifInterface exif = new ExifInterface(is);
                r = getExifRotation(exif.getAttributeInt("Orientation", 1));
            }

            if (r != 0 && b != null) {
                Matrix m = new Matrix();
                m.preRotate(r);
                // Rotates the decoded pixels so EXIF-rotated photos display upright.
                return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "decodeSampledBitmapFromUri() Failed " + e.toString());
        }

        return b;
    }

    /**
     * Maps EXIF orientation values 6, 3 and 8 to clockwise degrees; every other value, including
     * mirrored ones, means no rotation.
     */
    private static int getExifRotation(int i) {
        if (i == 6) return 90;
        if (i == 3) return 180;
        if (i == 8) return 270;
        return 0;
    }

    /**
     * Deletes only files ending in .png or .m4a, case-insensitively; cached images stored without
     * a suffix and names starting with a dot are kept.
     */
    public static void clearCache() {
        try {
            File directory = new File(instance.filesDir);
            if (directory.isDirectory()) {
                String[] children = directory.list();
                for (String file : children) {
                    int i = file.lastIndexOf('.');
                    if (i > 0) {
                        String ext = file.substring(i + 1);
                        if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("m4a"))
                            new File(directory, file).delete();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error load image from InternalStorage (sync): " + e.toString());
        }
    }

    public static void deleteLocalImage(String id) {
        try {
            String localPath = getFilePath(id);
            File imgFile = new File(localPath);
            if (imgFile.exists()) imgFile.delete();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error deleting local image: " + e.toString());
        }
    }

    public static int dpToPx(Resources res, int dp) {
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // Truncates toward zero, e.g. 5 dp at density 1.5 gives 7 px.
        return (int) ((dp) * displayMetrics.density);
    }

    /**
     * The drawable is stretched to exactly w x h; a null drawable returns null.
     */
    public static synchronized Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getFilePath(String filename) {
        // Throws if init has not run, because filesDir is still null.
        return new File(instance.filesDir, filename).getPath();
    }

    public static synchronized MediaCache2 getInstance() {
        if (instance == null) instance = new MediaCache2();
        return instance;
    }

    /**
     * Returns a one-character marker for image and audio messages and '\0' for every other kind.
     */
    public static char getTypeMarker(MessageKind type) {
        switch (type) {
            case Image: return '?';
            case Audio: return '~';
            default: return '\0';
        }
    }

    public static Rect getBoundsRect(Bitmap bitmap) {
        // With no bitmap the bounds fall back to the current maxWidth x maxHeight.
        if (bitmap == null) return new Rect(0, 0, maxWidth, maxHeight);
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public static String getTempPath(String filename) {
        // Adds a "temp." prefix so temporary files sit beside cached ones under distinct names.
        return new File(instance.filesDir, "temp." + filename).getPath();
    }

    /**
     * Buckets text length in steps of 100 characters, from 68 dp below 100 down to 34 dp at 800 or
     * more.
     */
    private static int getShareTextSize(int chars) {
        if (chars < 100) {
            return 68;
        } else if (chars < 200) {
            return 62;
        } else if (chars < 300) {
            return 56;
        } else if (chars < 400) {
            return 50;
        } else if (chars < 500) {
            return 46;
        } else if (chars < 600) {
            return 42;
        } else if (chars < 700) {
            return 38;
        } else if (chars < 800) {
            return 36;
        } else {
            return 34;
        }
    }

    public static String getNamedFilePath(VoicePitch type, String fileType) {
        // Builds s_<pitch name>.<fileType> in the files directory, so each pitch keeps one file
        // per type.
        return new File(instance.filesDir, "s_" + type.toString() + "." + fileType).getPath();
    }

    public void init(Context ctx) {
        // Uses the application context so the stored path does not depend on the caller's
        // lifetime.
        this.filesDir = new ContextWrapper(ctx.getApplicationContext()).getFilesDir().getPath();
        this.pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/"), "RalvoVel");
        this.defaultProfile = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_default_profile_large);
    }

    public String saveImageToGallery(Bitmap bitmap, Context ctx) {
        if (bitmap == null) return "";

        Uri destination;
        OutputStream fOut;

        try {
            // From API 29 the image is inserted through MediaStore with a relative Pictures
            // subfolder; older versions write a file directly into pictureDir.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, String.valueOf(ChatText.nowMillis()));
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RalvoVel");

                ContentResolver resolver = ctx.getApplicationContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                fOut = resolver.openOutputStream(uri);
                destination = uri;
            } else {
                File photo = createTempImageFile(ctx);
                destination = Uri.fromFile(photo);
                fOut = new FileOutputStream(photo);
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();

            // Returns the URI path on success, and an empty string for a null bitmap or any
            // failure.
            return destination.getPath();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.MediaUtil, "Error saving image to ExternalStorage (sync): " + e.toString());
        }

        return "";
    }

}
