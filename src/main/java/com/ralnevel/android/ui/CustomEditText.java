/*
 * Adds nothing to AppCompatEditText; its only constructor is the one used when inflating from
 * layout XML.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The tree's text input control.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
