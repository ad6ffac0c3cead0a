// Replacement for the Leonids particle library (com.plattysoft.leonids), for this build: only the
// members the app calls. Particles are ImageViews on the activity's decor view, moved by one animator.
package com.plattysoft.leonids;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final Random random = new Random();
    private float minScale = 1f, maxScale = 1f, minSpeed, maxSpeed, minRotation, maxRotation, acceleration;
    private int minAngle, maxAngle, accelerationAngle;
    private long fadeOut;
    private Interpolator fadeInterpolator;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float min, float max) { minScale = min; maxScale = max; return this; }

    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed; this.maxSpeed = maxSpeed; this.minAngle = minAngle; this.maxAngle = maxAngle; return this;
    }

    public ParticleSystem setRotationSpeedRange(float min, float max) { minRotation = min; maxRotation = max; return this; }

    public ParticleSystem setAcceleration(float acceleration, int angle) { this.acceleration = acceleration; accelerationAngle = angle; return this; }

    public ParticleSystem setFadeOut(long duration, Interpolator interpolator) { fadeOut = duration; fadeInterpolator = interpolator; return this; }

    private float range(float a, float b) { return a + random.nextFloat() * (b - a); }

    /** Emits particlesPerSecond from the emitter's area during emittingTime ms (at most maxParticles). */
    public void emit(View emitter, int particlesPerSecond, int emittingTime) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int[] loc = new int[2];
        emitter.getLocationInWindow(loc);
        // The total is capped at maxParticles and is never below one, unlike Leonids, which keeps
        // a pool of maxParticles and reuses each particle when its life ends.
        int count = Math.min(maxParticles, Math.max(1, particlesPerSecond * emittingTime / 1000));
        for (int i = 0; i < count; i++) {
            long delay = (long) emittingTime * i / count;
            // Start points are spread over the emitter's whole area, unlike Leonids, whose
            // emit(View, int, int) starts every particle at the view's centre.
            float x = loc[0] + random.nextFloat() * Math.max(1, emitter.getWidth());
            float y = loc[1] + random.nextFloat() * Math.max(1, emitter.getHeight());
            emitter.postDelayed(() -> launch(root, x, y), delay);
        }
    }

    private void launch(ViewGroup root, float x0, float y0) {
        ImageView particle = new ImageView(activity);
        particle.setImageResource(drawableRes);
        float scale = range(minScale, maxScale);
        particle.setScaleX(scale);
        particle.setScaleY(scale);
        root.addView(particle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        double angle = Math.toRadians(range(minAngle, maxAngle));
        float speed = range(minSpeed, maxSpeed);
        float rotation = range(minRotation, maxRotation);
        double accAngle = Math.toRadians(accelerationAngle);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            particle.setX((float) (x0 + speed * t * Math.cos(angle) + acceleration * t * t * Math.cos(accAngle)));
            particle.setY((float) (y0 + speed * t * Math.sin(angle) + acceleration * t * t * Math.sin(accAngle)));
            particle.setRotation(rotation * t / 1000f);
            long left = timeToLive - (long) t;
            if (left < fadeOut && fadeOut > 0) {
                float f = (float) left / fadeOut;
                particle.setAlpha(fadeInterpolator != null ? 1f - fadeInterpolator.getInterpolation(1f - f) : f);
            }
            if (t >= timeToLive) root.removeView(particle);
        });
        animator.start();
    }

    /** Speed range in every direction. */
    public ParticleSystem setSpeedRange(float min, float max) { return setSpeedModuleAndAngleRange(min, max, 0, 360); }
}
