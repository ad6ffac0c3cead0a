/*
 * Builds a Glide URL for a named image, with its extension taken from the format. The auth token,
 * the current user id and the lowercased screen type are attached as headers, so Glide sends them
 * with the fetch.
 */
package app.forum;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.GlideUrl;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.settings.UserPrefs;

public class ImageRequestFactory {

    public static GlideUrl buildImageRequest(String imageName, ImageFormat format, ScreenType media) {
        String url = "https://api.example/images/" + imageName + MediaCache2.getFileSuffix(format);

        // The header values are read once, at build time, so a GlideUrl made before the token
        // changes keeps the old token.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("Authorization", UserPrefs.getInstance().getToken())
                .addHeader("fromusername", ContactCache.getInstance().getCurrentUserId())
                .addHeader("media", media.toString().toLowerCase())
                .build();

        return new GlideUrl(url, headers);
    }
}
