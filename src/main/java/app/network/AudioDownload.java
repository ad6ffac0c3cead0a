/*
 * Builds an authenticated GET for one audio file and delivers its raw bytes through the listener.
 * The static pendingUrls set shows which keys are in flight. A key enters at construction and
 * leaves in onResponse or onErrorResponse, whichever runs.
 */
package app.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.cache.ContactCache;
import app.core.AppContext;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

/**
 * Downloads one audio clip by key. The key stays in pendingUrls from construction until the
 * clip or an error arrives.
 */
public class AudioDownload extends BaseRequestTask<AudioDownloadRequest> {
    public interface AudioDownloadListener extends ErrorListener {
        void onDownloaded(byte[] bytes);
    }

    /**
     * A plain static HashSet, so two downloads of the same key share one entry, and the first to
     * finish removes it while the second is still running.
     */
    public static final Set<String> pendingUrls = new HashSet<>();

    private String audioKey;
    private ScreenType mediaType;
    private AudioDownloadListener listener;

    public AudioDownload(String audioKey, ScreenType mediaType) {
        this.audioKey = audioKey;
        this.mediaType = mediaType;
        pendingUrls.add(audioKey);
    }

    @Override
    public void send() {
        // The key names the file, so key "k" fetches audioget/k.m4a. This task is passed as both
        // the success and the error listener.
        Request<AudioDownloadRequest> req = new AudioDownloadRequest(Request.Method.GET, "https://api.service.example/audioget/" + audioKey + ".m4a", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when Volley asks for them: the inherited auth headers, the
                // current user, the first segment of the key as the other party, and the screen
                // type's name in lower case.
                HashMap<String, String> p = authHeaders();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("tousername", ContactCache.firstSegment(audioKey));
                p.put("media", mediaType.toString().toLowerCase());
                return p;
            }
        };
        // Volley timeout of 16000 ms with one retry; a backoff multiplier of 0 keeps the retry at
        // the same 16 s.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(AudioDownloadRequest response) {
        pendingUrls.remove(audioKey);
        if (listener != null)
            listener.onDownloaded(response.getData());
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        pendingUrls.remove(audioKey);
        // The key is cleared before the inherited error handling runs, so the error listener
        // already sees it as no longer pending.
        super.onErrorResponse(error);
    }

    public void setListener(AudioDownloadListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
