package app.network;

import app.cache.ContactCache;
import app.model.ImageFormat;

/**
 * Moves the account to this device and then loads its profile picture in the given format.
 */
public class DeviceAccountMover extends AccountMover {
    private ImageFormat format;

    public DeviceAccountMover(String username, ImageFormat format) {
        super(username);
        this.format = format;
    }

    @Override
    public void onResponse(String response) {
        ProfileBitmapTask task = new ProfileBitmapTask(username, format);
        task.send();
        super.onResponse(response);
    }
}
