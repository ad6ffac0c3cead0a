/*
 * Uploads an audio clip by itself, tagged with a media type, and reports success or failure to one
 * callback. send rejects empty audio before queuing. getBody wraps the bytes in one form-data
 * part, and getHeaders supplies the token, sender, file name, media type and the multipart content
 * type. onResponse ignores the reply body and only signals success.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.core.AppContext;
import app.data.MediaMessage;
import app.model.LogTag;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class SendAudioOnly extends BaseRequestTask<String> {
    public interface SendOnlyCallback extends ErrorListener {
        void onSuccess();

        @Override
        void onError(String errorMessage);
    }

    private MediaMessage audio;
    private String fileName;
    private ScreenType mediaType;
    private SendOnlyCallback listener;

    public SendAudioOnly(MediaMessage audio, ScreenType mediaType) {
        this.audio = audio;
        fileName = audio.label;
        this.mediaType = mediaType;
    }

    @Override
    public void send() {
        // A null or zero-length clip goes straight to onError without a request.
        if (audio.getBytes() == null || audio.getBytes().length == 0) {
            if (listener != null)
                listener.onError("Audio not valid");
            return;
        }

        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/audiosendonly", this, this) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    String username = ContactCache.getInstance().getCurrentUserId();
                    // This boundary text must match the boundary parameter of the Content-Type
                    // header below, which is how a multipart body is split into parts.
                    String header = "\r\n--FORM_BOUNDARY_STRING\r\n";
                    String contentDisposition = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", username, fileName);
                    bos.write(header.getBytes(Charset.defaultCharset()));
                    bos.write(contentDisposition.getBytes(Charset.defaultCharset()));
                    bos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(Charset.defaultCharset()));

                    // The audio bytes are written unencoded after the blank line that ends the
                    // part headers.
                    bos.write(audio.getBytes());

                    header = "\r\n--FORM_BOUNDARY_STRING\r\n";
                    bos.write(header.getBytes(Charset.defaultCharset()));
                }
                catch (Exception e) {
                    // On an IOException the partial body built so far is still sent.
                    ErrorLogger.log(LogTag.Other, "Failed to upload audio");
                }

                return bos.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> p = new HashMap<>();
                // The auth headers are built by hand here rather than through authHeaders.
                p.put("Authorization", UserPrefs.getInstance().getToken());
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("filename", fileName);
                // The media type is its enum name lower-cased.
                p.put("media", mediaType.toString().toLowerCase());
                p.put("Content-Type", "multipart/form-data;boundary=FORM_BOUNDARY_STRING");
                return p;
            }
        };

        // At most two 16-second attempts, with no timeout growth.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The reply body is not read; any successful response counts as success.
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(SendOnlyCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
