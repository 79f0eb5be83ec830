/*
 * Stand-in for com.easyandroidanimations.library.HighlightAnimation (library not served).
 * Written for this project from its callers: flashes a translucent colour over a view, fading
 * it in and out over the duration, without touching the view's own background.
 */
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public class HighlightAnimation {

    /**
     * Highlight colour at full strength; the overlay's alpha goes 0 -> PEAK_ALPHA -> 0.
     */
    private static final int HIGHLIGHT_COLOR = Color.YELLOW;
    private static final int PEAK_ALPHA = 140;

    private final View view;
    private long duration = 500;

    public HighlightAnimation(View view) {
        this.view = view;
    }

    public HighlightAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Adds a colour drawable to the view's overlay, animates its alpha, and removes it at the
     * end.
     */
    public void animate() {
        final ColorDrawable highlight = new ColorDrawable(HIGHLIGHT_COLOR);
        highlight.setBounds(0, 0, view.getWidth(), view.getHeight());
        highlight.setAlpha(0);
        view.getOverlay().add(highlight);

        ValueAnimator animator = ValueAnimator.ofInt(0, PEAK_ALPHA, 0);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                highlight.setAlpha((Integer) animation.getAnimatedValue());
                view.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getOverlay().remove(highlight);
            }
        });
        animator.start();
    }
}
