/*
 * Sends a chat question with an attached photo as a multipart upload, using SendMessageTask for
 * the routing fields. The constructor escapes the caption once. send() checks the cooldown for
 * first questions before anything goes out. buildParams assembles the header map that carries the
 * question metadata next to the image body.
 */
package app.network;

import android.graphics.Bitmap;

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.GenderFilter;
import app.model.TopicCategory;
import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.model.LogTag;
import app.settings.UserPrefs;
import app.core.AppContext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;

public class SendPhotoTask extends SendMessageTask {
    public interface SendPhotoListener extends SendMessageTask. SendMessageListener {
        @Override
        void onError(String error);
    }

    private Bitmap photo;
    private String imageName;
    protected String caption;

    private SendPhotoListener listener;

    public SendPhotoTask(String toUsername, String question, int interestType, AnswerState askState, TopicCategory questionType, GenderFilter genderFilter, AgeRange ageGroup, boolean isSelf) {
        // The parent receives an empty message text; the question travels only as the escaped
        // caption header.
        super(toUsername, "", interestType, askState, questionType, genderFilter, ageGroup, isSelf);

        this.caption = escapeCaption(question);
    }

    public SendPhotoTask(Bitmap photo, String imageName, String toUsername, String caption, int interestType, AnswerState askState, TopicCategory questionType, GenderFilter genderFilter, AgeRange ageGroup, boolean isSelf) {
        // Delegates to the caption constructor first, so the caption is already escaped when photo
        // and imageName are set.
        this(toUsername, caption, interestType, askState, questionType, genderFilter, ageGroup, isSelf);

        this.photo = photo;
        this.imageName = imageName;
    }

    @Override
    public void send() {

        // A first question during cooldown is rejected locally and no request is made. The error
        // reaches only a listener that is already set, so setListener must come before send().
        if (askState == AnswerState.FirstAsk && isCooldownActive()) {
            if (listener != null) {
                listener.onError("Question limit reached, please try again later.");
            }

            return;
        }

        StringRequest req = new StringRequest(Request.Method.POST, "https://api.example/imagesendmessage", this, this) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {

                    // If compression throws, the catch rethrows so the request fails instead of
                    // posting a partial body.
                    byte[] rawBitmap = MediaCache2.compressWebp(photo);

                    // The boundary string here must match the one in the Content-Type header that
                    // buildParams adds.
                    bos.write("\r\n--FORMDATA_BOUNDARY_STRING\r\n".getBytes(Charset.defaultCharset()));

                    bos.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", imageName, imageName).getBytes(Charset.defaultCharset()));
                    bos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(Charset.defaultCharset()));

                    //Send photo data
                    bos.write(rawBitmap);

                    bos.write("\r\n--FORMDATA_BOUNDARY_STRING--\r\n".getBytes(Charset.defaultCharset()));
                } catch (Exception e) {
                    ErrorLogger.log(LogTag.Other, "Failed to send body of photo");
                    throw new IllegalStateException("Failed to build body of photo", e);
                }

                return bos.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                // Starts from the shared header map and adds the image name, which also names the
                // form part in getBody.
                Map<String, String> params = buildParams();
                params.put("imagename", imageName);

                return params;
            }
        };

        // 16-second timeout with one retry at the same timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().addToRequestQueue(req);
    }

    /**
     * Every value becomes an HTTP header. Filters travel as enum ordinals, and interest is shifted
     * down by one, so ordinal 3 is sent as "2".
     */
    protected Map<String, String> buildParams() {

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", UserPrefs.getInstance().getToken());
        params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
        params.put("tousername", toUsername);
        params.put("caption", caption);
        params.put("gender", String.valueOf(genderFilter.ordinal()));
        params.put("age", String.valueOf(ageGroup.ordinal()));
        params.put("interest", String.valueOf(interestType.ordinal() - 1));
        params.put("isself", isSelf ? "1" : "0");
        params.put("Content-Type", "multipart/form-data;boundary=FORMDATA_BOUNDARY_STRING");

        return params;
    }

    /**
     * Registers the listener with the parent's callback and keeps a typed reference, which send()
     * uses for the cooldown error.
     */
    public void setListener(SendPhotoListener listener) {
        super.setCallback(listener);
        this.listener = listener;
    }

    // Replaces newlines with spaces and escapes non-ASCII characters as unicode escape sequences
    public String escapeCaption(String caption) {
        // Null and empty input both give an empty string.
        if (caption == null || caption.isEmpty())
            return "";

        // Both \n and \r are replaced.
        caption = caption.replace('\n', ' ').replace('\r', ' ');

        StringBuilder escapedCaption = new StringBuilder();
        for (int i = 0; i < caption.length(); i++) {
            int unicodePoint = caption.charAt(i);

            if (unicodePoint >= 127)
                escapedCaption.append(String.format("\\u%04x", unicodePoint));
            else
                escapedCaption.append((char) unicodePoint);
        }

        return escapedCaption.toString();
    }
}
