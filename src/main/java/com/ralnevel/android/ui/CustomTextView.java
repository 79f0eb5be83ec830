/*
 * Adds nothing to AppCompatTextView and has only the constructor used when inflating layout XML.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The tree's text control. Layouts use it wherever a plain label is shown.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
