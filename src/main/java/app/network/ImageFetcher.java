/*
 * Loads one image as a Bitmap by blocking the calling thread on a Volley RequestFuture. Either the
 * first constructor describes an image on the image server, which loadBitmap fetches with auth and
 * user headers, or the second gives a ready URL that is fetched without extra headers. Any failure
 * or timeout comes back as null instead of an exception.
 */
package app.network;

import android.graphics.Bitmap;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.core.AppContext;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ImageFetcher {
    private String username;
    private String userId;
    private ImageFormat sourceType;
    private ScreenType mediaType;
    private String cachedUrl;

    public ImageFetcher(String userId, ImageFormat sourceType, ScreenType mediaType) {
        this.username = ContactCache.firstSegment(userId);
        this.userId = userId;
        this.sourceType = sourceType;
        // The empty cachedUrl is what makes loadBitmap build the server URL from userId and
        // sourceType.
        this.cachedUrl = "";
        this.mediaType = mediaType;
    }

    /**
     * Only cachedUrl is set here, so the server branch in loadBitmap must not run for this
     * instance. A null cachedUrl would throw at isEmpty.
     */
    public ImageFetcher(String cachedUrl) {
        this.cachedUrl = cachedUrl;
    }

    public Bitmap loadBitmap() {
        RequestFuture future = RequestFuture.newFuture();
        Request<Bitmap> request;
        if (cachedUrl.isEmpty()) {
            // The URL is the server path, then userId, then the suffix that MediaCache2 gives for
            // the format.
            final String url = "https://app.example/images/" + userId + MediaCache2.getFileSuffix(sourceType);
            // The future serves as both listener and error listener. A max width and height of 0
            // ask Volley not to scale the decoded bitmap.
            request = new ImageRequest(url, future,
                    0, 0, null, null, future) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("Authorization", UserPrefs.getInstance().getToken());
                    data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                    data.put("tousername", username);
                    // The media header is the lower-cased ScreenType name.
                    data.put("media", mediaType.toString().toLowerCase());
                    return data;
                }
            };
        } else {
            request = new ImageRequest(cachedUrl, future,
                    0, 0, null, null, future);
        }
        // The timeout is 9000 ms with no retry, which matches the 9000 ms wait below.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 0, 0f));
        AppContext.getInstance().addRequest(request);
        try {
            // Blocks for up to 9000 ms. A timeout, interruption or request error all fall into the
            // catch and return null.
            return (Bitmap) future.get(9000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

}
