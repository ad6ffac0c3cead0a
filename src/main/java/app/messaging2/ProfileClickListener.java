package app.messaging2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Click listener that tells a single tap from a double tap: a second tap within 300 ms is a double
 * tap, otherwise the single tap is reported once that time has passed.
 */
public abstract class ProfileClickListener implements View.OnClickListener {
    private static final long DOUBLE_TAP_MS = 300;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pending;

    private final Runnable singleTap = () -> {
        pending = false;
        onSingleClick();
    };

    @Override
    public void onClick(View v) {
        if (pending) {
            pending = false;
            handler.removeCallbacks(singleTap);
            onDoubleClick();
        } else {
            pending = true;
            handler.postDelayed(singleTap, DOUBLE_TAP_MS);
        }
    }

    public abstract void onSingleClick();

    public abstract void onDoubleClick();
}
