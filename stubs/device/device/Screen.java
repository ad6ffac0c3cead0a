// The phone's screen, for this build: Android runs a view's render-thread animations (a circular
// reveal) on its render thread, which Robolectric's native graphics lack, so they never ended
// there; the phone ends each one when its duration has passed on the main looper's clock and tells
// its listeners, as Android does (Robolectric's legacy graphics end them already). It is the
// device, not a part of the app; robolectric.properties installs it.
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.RenderNodeAnimator;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowRenderNodeAnimatorR;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = RenderNodeAnimator.class, minSdk = 30, isInAndroidSdk = false)
public class Screen extends ShadowRenderNodeAnimatorR {
    private static final int RUNNING = 2, FINISHED = 3;
    @RealObject private RenderNodeAnimator animator;
    private boolean timed;

    /** Android asks the view to redraw once the animation runs: from then on its time counts. */
    @Implementation
    protected void invalidateParent(boolean forceRedraw) {
        reflector(ViewAnimator.class, animator).invalidateParent(forceRedraw);
        Animator a = reflector(Animator.class, animator);
        if (timed || a.getState() != RUNNING || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        timed = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (a.getState() != FINISHED) a.onFinished();
        }, animator.getDuration());
    }

    @ForType(RenderNodeAnimator.class)
    interface ViewAnimator {
        @Direct void invalidateParent(boolean forceRedraw);
    }

    @ForType(android.graphics.animation.RenderNodeAnimator.class)
    interface Animator {
        void onFinished();
        @Accessor("mState") int getState();
    }
}
