/*
 * Shows a compat button whose background darkens by a multiply tint while pressed and whose font
 * can be set by name from XML or code. init reads the press color and font name from the
 * CustomImageButton styleable, and onTouchEvent applies and removes the tint around each touch.
 * Font lookup goes through FontManager.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.FontManager;

public class CustomButton extends AppCompatButton {
    /**
     * Opaque light gray in ARGB; kept when XML gives no pressColor.
     */
    private int colorFilter = 0xFFC8C8C8;

    public CustomButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * All three constructors call this; with null attrs the array holds no values, so the defaults
     * stay.
     */
    private void init(Context context, AttributeSet attrs) {
        // Reuses the CustomImageButton styleable for the press tint and the font name.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomImageButton);
        colorFilter = typedArray.getColor(R.styleable.CustomImageButton_pressColor, colorFilter);

        String typeface = typedArray.getString(R.styleable.CustomImageButton_fontName);
        setTypeface(typeface);

        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button gets no press tint.
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // DST keeps the background as it is, which cancels the multiply tint once the
                // touch ends or is cancelled.
                getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
                this.invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
                this.invalidate();
            }
        }
        // The tint does not consume the event; the normal click handling still runs.
        return super.onTouchEvent(event);
    }

    public int getCFilter() {
        return colorFilter;
    }

    public void setCFilter(int filter) {
        this.colorFilter = filter;
    }

    public void setTypeface(String typeface) {
        // A null or empty name leaves the current typeface; a failed lookup is printed and also
        // leaves it unchanged.
        if (!TextUtils.isEmpty(typeface)) {
            try {
                setTypeface(FontManager.getInstance().getFont(typeface));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
