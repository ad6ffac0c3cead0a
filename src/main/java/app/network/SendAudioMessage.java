/*
 * Uploads a recorded audio clip as a message, reusing the addressing, question state and headers
 * of SendPhotoTask. send rejects empty audio and a first question during a cooldown. It then posts
 * a body holding one form-data part with the raw audio bytes, while the headers come from
 * buildParams plus the file name. Errors found before sending go to listener2, and the reply is
 * handled by the inherited response path.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.core.AppContext;
import app.data.MediaMessage;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.GenderFilter;
import app.model.LogTag;
import app.model.TopicCategory;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class SendAudioMessage extends SendPhotoTask {
    public interface SendAudioCallback extends SendMessageListener {
        @Override
        void onError(String msg);
    }

    private MediaMessage audio;
    private String fileName;
    private SendAudioCallback listener2;

    public SendAudioMessage(MediaMessage audio, String text, String toUsername, int scope, AnswerState answerState, TopicCategory topic,
                            GenderFilter genderFilter, AgeRange ageGroup, boolean isScale) {
        super(text, toUsername, scope, answerState, topic, genderFilter, ageGroup, isScale);
        this.audio = audio;
        // The file name is taken from the audio label once and is used both in the part's
        // Content-Disposition and in the filename header.
        fileName = audio.label;
    }

    @Override
    public void send() {
        // A null or zero-length clip ends the call with an error and no request.
        if (audio.getBytes() == null || audio.getBytes().length == 0) {
            if (listener2 != null)
                listener2.onError("Audio not valid");
            return;
        }

        // The cooldown applies only when askState is FirstAsk; other answer states send
        // regardless.
        if (askState == AnswerState.FirstAsk && isCooldownActive()) {
            if (listener2 != null)
                listener2.onError("Question limit reached, please try again later.");
            return;
        }

        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/audiosendmessage", this, this) {
            @Override
            public byte[] getBody() {
                // write(byte[]) on the stream is declared to throw IOException, hence the try; if
                // it fails, whatever bytes were written so far are still returned as the body.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    String username = ContactCache.getInstance().getCurrentUserId();
                    String header = "\r\n--FORMDATA_BOUNDARY_STRING\r\n";
                    // The part's name is the current user id and its filename is the audio label.
                    String contentDisposition = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n", username, fileName);
                    bos.write(header.getBytes(Charset.defaultCharset()));
                    bos.write(contentDisposition.getBytes(Charset.defaultCharset()));
                    bos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(Charset.defaultCharset()));

                    bos.write(audio.getBytes());

                    // The same boundary line both opens and closes the part.
                    header = "\r\n--FORMDATA_BOUNDARY_STRING\r\n";
                    bos.write(header.getBytes(Charset.defaultCharset()));
                }
                catch (Exception e) {
                    ErrorLogger.log(LogTag.Other, "Failed to upload audio");
                }

                return bos.toByteArray();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = buildParams();
                p.put("filename", fileName);
                return p;
            }
        };

        // At most two 16-second attempts, with no timeout growth.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    /**
     * Registers the callback both with SendPhotoTask and locally, since the checks in send report
     * through listener2 only.
     */
    public void setListener2(SendAudioCallback listener) {
        super.setCallback(listener);
        this.listener2 = listener;
    }
}
