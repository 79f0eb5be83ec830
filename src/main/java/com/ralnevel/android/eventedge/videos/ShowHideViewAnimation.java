/*
 * Animates a view open or shut by rewriting its LayoutParams height on every frame and requesting
 * layout, so its siblings move with it. The constructor records the starting height and, when
 * showing, collapses the view to zero and makes it visible. applyTransformation then grows the
 * height toward getTargetHeight or shrinks it from the recorded height, and on the last frame puts
 * the original layout height back.
 */
package com.ralnevel.android.eventedge.videos;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (mode 0) or shuts (mode 1) a view by animating its layout height. A shown view ends
 * VISIBLE with its own layout height back, a hidden one ends GONE.
 */
public class ShowHideViewAnimation extends Animation {

    /**
     * Any other mode value hides.
     */
    private static final int MODE_SHOW = 0;

    private final View view;
    private final int mode;
    /** Layout height the view had before the animation (e.g. WRAP_CONTENT), put back at the end. */
    private final int layoutHeight;
    /** Full height in pixels the view opens to or shuts from. */
    private int height;

    public ShowHideViewAnimation(View view, int duration, int mode) {
        this.view = view;
        this.mode = mode;
        setDuration(duration);
        // A view not laid out yet, such as a GONE one, reports 0 here; show mode then measures it
        // later unless setHeight gave a value.
        height = view.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        layoutHeight = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (mode == MODE_SHOW) {
            // A GONE view is never drawn, so it is made visible at zero height for the animation
            // to run.
            if (params != null) {
                params.height = 0;
                view.setLayoutParams(params);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The height to open to (show mode).
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The height the view had when the animation was made.
     */
    public int getHeight() {
        return height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (mode == MODE_SHOW) {
            if (interpolatedTime >= 1f) {
                params.height = layoutHeight;
            } else {
                // Example: a target of 200 px at time 0.25 gives 50 px.
                params.height = (int) (getTargetHeight() * interpolatedTime);
            }
        } else {
            if (interpolatedTime >= 1f) {
                // The view is hidden before the old layout height returns, so the full-size view
                // never flashes.
                view.setVisibility(View.GONE);
                params.height = layoutHeight;
            } else {
                // Example: 200 px at time 0.75 leaves 50 px.
                params.height = (int) (height * (1f - interpolatedTime));
            }
        }
        view.requestLayout();
    }

    /**
     * The given height, or the view's measured height when none is known yet.
     */
    private int getTargetHeight() {
        if (height <= 0) {
            // Measuring at the parent's exact width lets wrapped content report its true height;
            // with no parent width the width is left unspecified.
            int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
            int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        }
        return height;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
