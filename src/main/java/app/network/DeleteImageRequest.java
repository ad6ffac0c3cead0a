/*
 * Posts an image name and its media type to the image-delete endpoint. FormTask adds the current
 * user as fromusername and the auth headers. Any reply that is not an error counts as success. If
 * the deleted image is the current user's profile picture, the cached bitmap is cleared before the
 * listener hears onSuccess.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ContactCache;
import app.model.ImageFormat;
import app.model.ScreenType;
/**
 * Deletes an uploaded image of the current user.
 */
public class DeleteImageRequest extends FormTask {
    public interface DeleteImageListener extends ErrorListener {
        void onSuccess();
    }

    private String imageName;
    private ScreenType media;
    private DeleteImageListener listener;

    public DeleteImageRequest(String imageName, ScreenType media) {
        super("https://api.service.example/image_delete");
        this.imageName = imageName;
        this.media = media;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("imagename", imageName);
        // The enum constant name is sent in lowercase, so ScreenType.Profile goes out as
        // "profile".
        params.put("media", media.toString().toLowerCase());
    }

    @Override
    public void onResponse(String response) {
        // The own profile photo leaves the cache and its stored file, as SendImageTask puts a new one there
        if (media == ScreenType.Profile && imageName.equals(ContactCache.getInstance().getCurrentUserId()))
            ContactCache.getInstance().setBitmap(imageName, null, ImageFormat.PNG);
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * Registers one object for both outcomes. FormTask reports errors to it, and onResponse
     * reports success. If this is never called, success is dropped because onResponse checks for
     * null.
     */
    public void setListener(DeleteImageListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
