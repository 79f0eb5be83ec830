/*
 * Shows a compat image button that gives press feedback on each touch. It either tints its
 * background drawable by multiply or swaps in a solid background color. The press color and the
 * drawable mode come from XML only in the two-argument constructor; the others keep the defaults
 * of light gray and the solid-color mode.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

public class CustomImageButton extends AppCompatImageButton {
    private int colorFilter = 0xFFC8C8C8;
    /**
     * false uses setBackgroundColor for feedback, and true tints the existing background drawable.
     */
    private boolean isDrawableAsBackground = false;

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomImageButton);
        colorFilter = a.getColor(R.styleable.CustomImageButton_pressColor, colorFilter);
        isDrawableAsBackground = a.getBoolean(R.styleable.CustomImageButton_drawableAsBackground, false);
        a.recycle();
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isDrawableAsBackground() {
        return isDrawableAsBackground;
    }

    public void setDrawableAsBackground(boolean isDrawableAsBackground) {
        this.isDrawableAsBackground = isDrawableAsBackground;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike CustomButton, feedback is applied even when the view is disabled. In solid-color
        // mode the release sets a transparent background, which replaces any background set
        // earlier.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isDrawableAsBackground) {
                getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
            this.invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isDrawableAsBackground) {
                // Drawable mode needs a background to be set; getBackground returns null
                // otherwise.
                getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
            } else {
                setBackgroundColor(colorFilter);
            }
            this.invalidate();
        }

        return super.onTouchEvent(event);
    }

    public int getCFilter() {
        return colorFilter;
    }

    public void setCFilter(int filter) {
        this.colorFilter = filter;
    }
}
