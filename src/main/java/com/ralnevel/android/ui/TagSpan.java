/*
 * A ReplacementSpan that measures and draws its own text. getSize reserves the text width plus a
 * padding of a quarter of the text size on each side. draw fills a rounded box of that same width
 * from line top to bottom, then draws the text inset by the padding. Both compute the padding the
 * same way, so the reserved width and the drawn width agree.
 */
package com.ralnevel.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text in textColor on a rounded rectangle of bgColor. The span can't wrap, so it
 * suits short runs of text such as a reply prefix.
 */
public class TagSpan extends ReplacementSpan {

    private final int bgColor;
    private final int textColor;
    private final RectF rect = new RectF();

    public TagSpan(int bgColor, int textColor) {
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    private float getPadding(Paint paint) {
        return paint.getTextSize() * 0.25f;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Copying the paint's own metrics into fm keeps the line height the same as for plain
            // text around the span.
            paint.getFontMetricsInt(fm);
        }
        // Text 100 px wide at a 16 px text size gets a padding of 4, so the span reserves 100 + 8
        // = 108 px.
        return Math.round(paint.measureText(text, start, end) + 2 * getPadding(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float padding = getPadding(paint);
        float width = paint.measureText(text, start, end) + 2 * padding;
        rect.set(x, top, x + width, bottom);
        paint.setColor(bgColor);
        canvas.drawRoundRect(rect, padding, padding, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        // The paint is shared with the rest of the line, so its original colour must be put back.
        paint.setColor(oldColor);
    }
}
