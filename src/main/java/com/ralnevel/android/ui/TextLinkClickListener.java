/*
 * Callback that receives the tapped view and the text of the link that was clicked.
 */
package com.ralnevel.android.ui;

import android.view.View;

/**
 * Told which link of a LinkEnabledTextView was tapped.
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
