package app.network;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.settings.UserPrefs;
import x3.g_2;
import x3.j_2;

public class ImageRequestBuilder {

    /**
     * The token and user id are read once, when the request is built, so later sign-in changes do
     * not affect it. The recipient header is the first segment of itemKey.
     */
    public static g_2 buildImageRequest(String itemKey, ImageFormat format, ScreenType mediaType) {
        String url = "https://app.example/images/" + itemKey + MediaCache2.getFileSuffix(format);
        g_2 imageRequest = new g_2(
                url,
                new j_2.a_2()
                .a("Authorization", UserPrefs.getInstance().getToken())
                .a("fromusername", ContactCache.getInstance().getCurrentUserId())
                .a("tousername", ContactCache.firstSegment(itemKey))
                .a("media", mediaType.toString().toLowerCase())
                .c()
        );
        return imageRequest;
    }

}
