/*
 * Animates a circular clip over a view: reveal() grows the circle from zero to a radius that
 * reaches the farthest corner, and hide() shrinks it back to zero. The outline provider reads the
 * shared centre and radius fields, which the update listener changes on each frame before
 * invalidating the outline. When the animation ends, clipping is turned off, the background
 * outline is restored, and then onFinishSignal fires; onStartSignal fires as the animation begins.
 */
package yo.lib.skyeraser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import rs.lib.event.Signal;

/**
 * Shows or hides a view through a growing or shrinking circle (the view is clipped to it). The
 * circle is centred on the view given to reveal(), or on the view's own centre.
 */
public class RevealAnimator {
    private static final long DURATION_MS = 300;

    public Signal<Object> onStartSignal = new Signal<>();
    public Signal<Object> onFinishSignal = new Signal<>();

    private final View view;
    private float centerX;
    private float centerY;
    private float radius;

    public RevealAnimator(View view) {
        this.view = view;
        // A default centre, used by hide() when reveal() was never called.
        centerX = view.getWidth() / 2f;
        centerY = view.getHeight() / 2f;
    }

    public void reveal(View from) {
        int[] viewPosition = new int[2];
        int[] fromPosition = new int[2];
        view.getLocationInWindow(viewPosition);
        from.getLocationInWindow(fromPosition);
        // The centre in the view's own coordinates: the window offset between the two views plus
        // half of from's size; e.g. from at x 100 with width 40 and the view at x 60 gives centerX
        // 60.
        centerX = fromPosition[0] - viewPosition[0] + from.getWidth() / 2f;
        centerY = fromPosition[1] - viewPosition[1] + from.getHeight() / 2f;
        start(0, 1);
    }

    public void hide() {
        start(1, 0);
    }

    private void start(float from, float to) {
        // The distance from the centre to the farthest corner, so the full circle covers the whole
        // view; e.g. centre 30, 40 in a 100 x 100 view gives hypot(70, 60), about 92.
        final float maxRadius = (float) Math.hypot(Math.max(centerX, view.getWidth() - centerX), Math.max(centerY, view.getHeight() - centerY));
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(Math.round(centerX - radius), Math.round(centerY - radius),
                        Math.round(centerX + radius), Math.round(centerY + radius), radius);
            }
        });
        view.setClipToOutline(true);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                // The animated fraction, from 0 to 1, scales maxRadius.
                radius = (Float) a.getAnimatedValue() * maxRadius;
                view.invalidateOutline();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                onStartSignal.dispatch(null);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // Restores the view's normal outline so later drawing is not clipped to the last
                // circle.
                view.setClipToOutline(false);
                view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                onFinishSignal.dispatch(null);
            }
        });
        animator.start();
    }
}
