/*
 * Stand-in for com.android.volley.ui.NetworkImageView (library not served). Written for this
 * project from its callers: an ImageView that shows a default image and loads its URL through
 * the project's ImageLoader stand-in.
 */
package com.android.volley.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {

    private int defaultImageResId;

    private ImageLoader.ImageContainer imageContainer;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The image shown while loading and for a null URL; 0 shows nothing.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    /**
     * Loads url through imageLoader; a null url shows the default image only.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // This stub cancels and requests again on every call, and does so at once; Volley's
        // NetworkImageView keeps a request already running for the same URL and waits until the
        // view has a size before it loads.
        cancelLoad();
        Drawable placeholder = null;
        if (defaultImageResId != 0) {
            placeholder = getContext().getResources().getDrawable(defaultImageResId, getContext().getTheme());
        }
        imageContainer = imageLoader.get(url, this, placeholder);
    }

    /**
     * A resource set directly replaces any image still being loaded.
     */
    @Override
    public void setImageResource(int resId) {
        cancelLoad();
        super.setImageResource(resId);
    }

    private void cancelLoad() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }
}
