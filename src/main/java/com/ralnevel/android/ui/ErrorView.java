/*
 * A vertical, centred LinearLayout filled from R.layout.error_view; both constructors run the same
 * init.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

/**
 * An empty-state view: an image (R.id.img_blank) above a message (R.id.txt_err). Callers
 * look both up to set their own image and text.
 */
public class ErrorView extends LinearLayout {

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // attachToRoot true makes the layout's views children of this view, so findViewById on it
        // finds img_blank and txt_err.
        LayoutInflater.from(context).inflate(R.layout.error_view, this, true);
    }
}
