/*
 * A vertical, centred LinearLayout that inflates its own image, message and button, and shows an
 * error by filling them and making itself VISIBLE. The owner supplies the retry button's click
 * handler, and hideError sets GONE, so the view then takes no space in layout.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

/**
 * An error view with an image, a message and a retry button. showOfflineError and showError
 * make it visible, hideError hides it.
 */
public class RetryErrorView extends LinearLayout {

    private ImageView imgError;
    private CustomTextView txtError;
    private CustomButton btnRetry;

    public RetryErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // attachToRoot is true, so the inflated children join this layout directly. The lookups
        // below must run after this line; before it, findViewById returns null.
        LayoutInflater.from(context).inflate(R.layout.retry_error_view, this, true);
        imgError = (ImageView) findViewById(R.id.img_retry_error);
        txtError = (CustomTextView) findViewById(R.id.txt_retry_error);
        btnRetry = (CustomButton) findViewById(R.id.btn_retry);
    }

    public void setOnRetryListener(OnClickListener listener) {
        // btnRetry is set by init in the constructor, so this can be called at any point after
        // construction.
        btnRetry.setOnClickListener(listener);
    }

    public void hideError() {
        setVisibility(GONE);
    }

    public void showOfflineError() {
        showError(R.drawable.ic_error_offline, getContext().getString(R.string.err_msg_no_internet));
    }

    /**
     * drawableRes must be a drawable resource id. The view becomes VISIBLE even if hideError had
     * set it GONE.
     */
    public void showError(int drawableRes, String msg) {
        imgError.setImageResource(drawableRes);
        txtError.setText(msg);
        setVisibility(VISIBLE);
    }
}
