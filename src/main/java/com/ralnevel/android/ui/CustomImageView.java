/*
 * Gives an image view the same press feedback as CustomImageButton: a multiply tint on its
 * background drawable, or a solid press color that turns transparent on release. The press color
 * and mode are read from the CustomImageButton styleable only in the two-argument constructor.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

public class CustomImageView extends AppCompatImageView {
    private int colorFilter = 0xFFC8C8C8;
    /**
     * The field starts false, so views built in code use the solid-color mode, while views
     * inflated from XML default to drawable mode.
     */
    private boolean isDrawableAsBackground = false;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomImageButton);
        colorFilter = a.getColor(R.styleable.CustomImageButton_pressColor, colorFilter);
        // Defaults to true here, the reverse of CustomImageButton, so an XML view without the
        // attribute tints its background drawable.
        isDrawableAsBackground = a.getBoolean(R.styleable.CustomImageButton_drawableAsBackground, true);
        a.recycle();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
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

        // Feedback runs whether or not the view is enabled or clickable; an image view that isn't
        // clickable may not receive the later UP events, so the pressed look can stay.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isDrawableAsBackground) {
                getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
            this.invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isDrawableAsBackground) {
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
