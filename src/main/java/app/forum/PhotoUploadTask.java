/*
 * Uploads one bitmap as a single-part multipart POST, compressed to WebP by MediaCache2, under a
 * given image name and screen type. The body and headers are built lazily inside an anonymous
 * StringRequest, whose getBody and getHeaders Volley calls when it dispatches. The same image name
 * goes into the part's filename and into an imagename header. The listener hears only completion;
 * the response text is not read.
 */
package app.forum;

import android.graphics.Bitmap;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.core.AppContext;
import com.android.volley.toolbox.StringRequest;
import app.model.LogTag;
import app.model.ScreenType;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import app.settings.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadTask extends BaseRequestTask<String> {
    /**
     * The bitmap is read only when Volley calls getBody, which happens on every attempt. It is
     * therefore compressed again on the retry and must stay usable until the request ends.
     */
    private Bitmap bitmap;
    private String imageName;
    private Listener listener;
    private ScreenType media;

    public PhotoUploadTask(Bitmap bitmap, String imageName, ScreenType media) {
        this.bitmap = bitmap;
        this.imageName = imageName;
        this.media = media;
    }

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onComplete();
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/imageuploadonly",
                this,
                this
        ) {
            // Single multipart part wrapping the encoded bitmap
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    // Compression runs before anything is written, so if it throws the body is
                    // empty. The failure is logged and the request is failed instead of sent.
                    byte[] data = MediaCache2.compressWebp(bitmap);
                    // The leading CRLF, the dashes and the boundary open the single part. The
                    // boundary text must match the one declared in the Content-Type header below.
                    bos.write("\r\n--APP_BOUNDARY_STRING\r\n".getBytes(Charset.defaultCharset()));
                    // imageName is written into both name and filename exactly as given, without
                    // escaping.
                    bos.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", imageName, imageName).getBytes(Charset.defaultCharset()));
                    bos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(Charset.defaultCharset()));
                    bos.write(data);

                    // The closing delimiter ends the multipart body: the boundary followed by
                    // "--".
                    bos.write("\r\n--APP_BOUNDARY_STRING--\r\n".getBytes(Charset.defaultCharset()));
                } catch (Exception e) {
                    ErrorLogger.log(LogTag.Other, "Failed to send body of photo");
                    throw new RuntimeException(e);
                }

                return bos.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", UserPrefs.getInstance().getToken());
                headers.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                headers.put("imagename", imageName);
                headers.put("media", media.toString().toLowerCase());
                // Declares the boundary that frames the body, so this string and the body's
                // delimiters have to change together.
                headers.put("Content-Type", "multipart/form-data;boundary=APP_BOUNDARY_STRING");
                return headers;
            }
        };

        // Allows 16 s per attempt with one retry at the same timeout, longer than the 9 s that the
        // small form posts use.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null) {
            listener.onComplete();
        }
    }


    /**
     * Registers the listener for errors in the base class and keeps it here for completion.
     */
    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
