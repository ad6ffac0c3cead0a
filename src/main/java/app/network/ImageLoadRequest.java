/*
 * Fetches one image by key with Volley's ImageRequest. Beside the auth headers, it sends the
 * caller, the owner taken from the key, and the media type as headers. The key enters the static
 * pendingKeys set when the object is built and leaves when a bitmap or an error arrives. A loaded
 * bitmap goes to onBitmapLoaded, which by default hands it to the listener and which subclasses
 * may override.
 */
package app.network;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.core.AppContext;
import app.model.ImageFormat;
import app.model.ScreenType;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageRequest;

/**
 * Loads one image by key from the images path. The key stays in pendingKeys from construction
 * until the bitmap or an error arrives; subclasses handle the bitmap in onBitmapLoaded.
 */
public class ImageLoadRequest extends BaseRequestTask<Bitmap> {
    public interface ImageLoadListener extends ErrorListener {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Shared by all instances. Two requests for the same key share one entry, so the first reply
     * removes it while the second is still outstanding.
     */
    public static final Set<String> pendingKeys = new HashSet<>();

    protected String key;
    protected ImageFormat format;
    protected ScreenType mediaType;
    protected ImageLoadListener listener;

    public ImageLoadRequest(String key, ImageFormat format, ScreenType mediaType) {
        this.key = key;
        this.format = format;
        this.mediaType = mediaType;
        // Added here, not in send, so the key counts as pending from construction, before send or
        // start is called.
        pendingKeys.add(key);
    }

    @Override
    public void send() {
        // The URL is the images path plus the key plus the format's file suffix. A width and
        // height of 0 ask Volley for a full-size decode.
        Request<Bitmap> req = new ImageRequest("https://app.example/images/" + key + MediaCache2.getFileSuffix(format), this,
                0, 0, null, null, this) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> p = authHeaders();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                // The tousername header comes from ContactCache.firstSegment of the key, not from
                // a separate field.
                p.put("tousername", ContactCache.firstSegment(key));
                // The media type is lowercased the same way DeleteImageRequest sends it.
                p.put("media", mediaType.toString().toLowerCase());
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(req);
    }

    public void start() {
        send();
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        // The key is removed before the hook runs, so code in onBitmapLoaded already sees it as no
        // longer pending.
        pendingKeys.remove(key);
        onBitmapLoaded(bitmap);
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // The error path clears the key too, then lets the base class report the error.
        pendingKeys.remove(key);
        super.onErrorResponse(error);
    }

    public void onBitmapLoaded(Bitmap bitmap) {
        if (listener != null)
            listener.onBitmap(bitmap);
    }

    public void setListener(ImageLoadListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
