/*
 * Downloads one audio clip synchronously and returns its bytes, or null when the request fails or
 * takes longer than nine seconds. The constructor keeps the audio id for the URL and derives, from
 * its first segment, the value sent as the tousername header. fetchAudio queues a Volley request
 * and waits on a RequestFuture for its result.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.cache.ContactCache;
import app.core.AppContext;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

public class AudioDownloader {
    private String audioId;
    private String audioKey;
    private ScreenType mediaType;

    public AudioDownloader(String audioId, ScreenType mediaType) {
        this.audioKey = ContactCache.firstSegment(audioId);
        this.audioId = audioId;
        this.mediaType = mediaType;
    }

    // Blocks for up to 9 seconds waiting for the download.
    public byte[] fetchAudio() {
        String url = "https://api.service.example/audioget/" + audioId + ".m4a";
        RequestFuture<AudioDownloadRequest> future = RequestFuture.newFuture();
        // The future is both listener and error listener, so a server error surfaces as an
        // exception from get rather than as a callback.
        Request<AudioDownloadRequest> req = new AudioDownloadRequest(Request.Method.GET, url, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> p = new HashMap<>();
                // Headers are assembled here directly: the stored token as Authorization, the
                // sender, the derived key and the lower-cased media type.
                p.put("Authorization", UserPrefs.getInstance().getToken());
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("tousername", audioKey);
                p.put("media", mediaType.toString().toLowerCase());
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 0));
        AppContext.getInstance().add(req);

        try {
            // The wait equals the single attempt's timeout; no retry is made.
            AudioDownloadRequest resp = future.get(9000, TimeUnit.MILLISECONDS);
            return resp.getData();
        } catch (Exception ignored) {
        }

        // Any failure from get, whether a timeout, an interruption or a request error, falls
        // through to this null return.
        return null;
    }
}
