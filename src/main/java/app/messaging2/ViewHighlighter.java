package app.messaging2;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawable callback for animated drawables shown inside TextViews (as spans): every frame redraws
 * the attached views. With multiple false only the last attached view is kept.
 */
public class ViewHighlighter implements Drawable.Callback {
    private final boolean multiple;
    private final List<TextView> views = new ArrayList<>();

    public ViewHighlighter(boolean multiple) {
        this.multiple = multiple;
    }

    public void attach(TextView view) {
        if (!multiple) views.clear();
        if (!views.contains(view)) views.add(view);
    }

    public void detach(TextView view) {
        views.remove(view);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        for (TextView view : views) view.invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (!views.isEmpty()) views.get(0).postDelayed(what, when - SystemClock.uptimeMillis());
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        for (TextView view : views) view.removeCallbacks(what);
    }
}
