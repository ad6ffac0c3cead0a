package app.forum;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.http.Headers;
import app.http.HttpRequest;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.settings.UserPrefs;

public class ImageRequestFactory {

    /**
     * The URL is the base path, then imageName exactly as given, then the suffix for format. media
     * is sent lowercased, matching PhotoUploadTask.
     */
    public static HttpRequest buildImageRequest(String imageName, ImageFormat format, ScreenType media) {
        String url = "https://api.example/images/" + imageName + MediaCache2.getFileSuffix(format);

        Headers headers = new Headers.Builder()
                .add("Authorization", UserPrefs.getInstance().getToken())
                .add("fromusername", ContactCache.getInstance().getCurrentUserId())
                .add("media", media.toString().toLowerCase())
                .build();

        return new HttpRequest(url, headers);
    }
}
