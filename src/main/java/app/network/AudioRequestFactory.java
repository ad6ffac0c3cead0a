/*
 * Builds a GlideUrl for the same audio URL AudioDownload uses. The token, current user, other
 * party and lowercased screen type go in as headers, so Glide can fetch the clip itself.
 */
package app.network;

import app.cache.ContactCache;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Builds the Glide request for an audio clip, with the same headers as the image requests.
 */
public class AudioRequestFactory {

    public static GlideUrl buildAudioRequest(String audioKey, ScreenType mediaType) {
        // Header values are read when this method runs. Glide's cache key for a GlideUrl is the
        // URL string, so the headers do not split cached copies.
        return new GlideUrl("https://api.service.example/audioget/" + audioKey + ".m4a",
                new LazyHeaders.Builder()
                        .addHeader("Authorization", UserPrefs.getInstance().getToken())
                        .addHeader("fromusername", ContactCache.getInstance().getCurrentUserId())
                        .addHeader("tousername", ContactCache.firstSegment(audioKey))
                        .addHeader("media", mediaType.toString().toLowerCase())
                        .build());
    }

    /**
     * Only forwards to buildAudioRequest.
     */
    public static GlideUrl create(String audioKey, ScreenType mediaType) {
        return buildAudioRequest(audioKey, mediaType);
    }
}
