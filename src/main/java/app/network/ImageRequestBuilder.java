/*
 * Builds a Glide model for an image on the image server. The URL is the item key plus the format's
 * file suffix, and the headers carry the auth token, the current user, the owner taken from the
 * key and the lower-cased screen type. Glide then sends those headers with every load of this
 * model.
 */
package app.network;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class ImageRequestBuilder {

    public static GlideUrl buildImageRequest(String itemKey, ImageFormat format, ScreenType mediaType) {
        String url = "https://app.example/images/" + itemKey + MediaCache2.getFileSuffix(format);
        // The header values are read once, when this URL object is built, so a token that changes
        // later is not seen by an already-built GlideUrl.
        GlideUrl imageRequest = new GlideUrl(
                url,
                new LazyHeaders.Builder()
                .addHeader("Authorization", UserPrefs.getInstance().getToken())
                .addHeader("fromusername", ContactCache.getInstance().getCurrentUserId())
                .addHeader("tousername", ContactCache.firstSegment(itemKey))
                .addHeader("media", mediaType.toString().toLowerCase())
                .build()
        );
        return imageRequest;
    }

}
