/*
 * Clips each draw of the network-loaded image to a circle centred in the view. The circle is
 * rebuilt from the current width and height every frame, so a size change needs no extra handling.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;

/**
 * A NetworkImageView drawn clipped to the largest circle centred in the view.
 */
public class RoundedImageView extends NetworkImageView {

    private final Path clipPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The reused Path is reset first; otherwise each frame would add one more circle. A
        // 200x100 view gets a circle centred at (100, 50) with radius 50.
        clipPath.reset();
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip, so later drawing on the same canvas is
        // not cut.
        canvas.restoreToCount(save);
    }
}
