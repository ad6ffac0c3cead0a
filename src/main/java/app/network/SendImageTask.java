/*
 * Uploads one bitmap as a multipart body to the image endpoint and, when it is the current user's
 * own profile picture, caches it locally after success. getBody builds the body by hand. Metadata
 * such as the image name and media type travels in HTTP headers, not form fields.
 */
package app.network;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.model.ImageFormat;
import app.model.LogTag;
import app.model.ScreenType;
import app.settings.UserPrefs;
import app.core.AppContext;

public class SendImageTask extends BaseRequestTask<String> {
    public interface SendImageListener extends BaseRequestTask.ErrorListener {
        void onSuccess();
    }

    private Bitmap image;
    private String imageName;
    private ScreenType mediaType;
    private SendImageListener listener;

    public SendImageTask(Bitmap image, String imageName, ScreenType mediaType) {
        this.image = image;
        this.imageName = imageName;
        this.mediaType = mediaType;
    }

    @Override
    public void send() {
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/imagesendonly", this, this) {
            @Override
            public byte[] getBody() {
                // Layout: opening boundary, a part header naming imageName as both field name and
                // filename, the WebP bytes, then the closing boundary. The boundary text must
                // match the one declared in the Content-Type header below.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {

                    // If compression throws, the failure is logged and the request is failed instead of sent.
                    byte[] rawBitmap = MediaCache2.compressWebp(image);

                    bos.write("\r\n--FORMDATA_BOUNDARY_STRING\r\n".getBytes(Charset.defaultCharset()));

                    bos.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", imageName, imageName).getBytes(Charset.defaultCharset()));
                    bos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(Charset.defaultCharset()));

                    //Send photo data
                    bos.write(rawBitmap);

                    bos.write("\r\n--FORMDATA_BOUNDARY_STRING--\r\n".getBytes(Charset.defaultCharset()));
                } catch (Exception e) {
                    ErrorLogger.log(LogTag.Other, "Failed to send body of photo");
                    throw new RuntimeException(e);
                }

                return bos.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                // Volley sends every entry here as an HTTP header, including the metadata fields
                // and the multipart Content-Type that names the boundary.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", UserPrefs.getInstance().getToken());
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("imagename", imageName);
                // The enum name is lowercased, so ScreenType.Profile becomes "profile".
                params.put("media", mediaType.toString().toLowerCase());
                params.put("Content-Type", "multipart/form-data;boundary=FORMDATA_BOUNDARY_STRING");

                return params;
            }
        };
        // 16-second timeout and one retry at the same timeout, so a slow upload can take about 32
        // seconds to fail.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onResponse(String response) {
        // Only a Profile upload named after the current user id updates the cached bitmap; every
        // other upload just notifies the listener.
        if (mediaType == ScreenType.Profile && imageName.equals(ContactCache.getInstance().getCurrentUserId()))
            ContactCache.getInstance().setBitmap(imageName, image, ImageFormat.PNG);

        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(SendImageListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
