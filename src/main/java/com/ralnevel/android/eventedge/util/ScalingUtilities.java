/*
 * Turns an image file into a bitmap of a requested size in two decodes. A bounds-only pass reads
 * the pixel size, and calculateSampleSize picks a subsampling factor that keeps the decoded image
 * no smaller than needed. createScaledBitmap then draws it onto a new bitmap of the final size,
 * and the decoded intermediate is recycled before returning.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

/**
 * Decodes image files at about the size they will be shown, then scales them exactly.
 */
public abstract class ScalingUtilities {

    /**
     * CROP fills the whole destination and cuts off what sticks out; FIT keeps the whole image
     * inside the destination size.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    /**
     * Decodes the file with a sample size that keeps it at least as big as needed, then scales
     * it: to exactly dstWidth x dstHeight for CROP (centre cut), or to fit within them for FIT.
     * Returns null for a null path or a file that isn't an image.
     */
    public static Bitmap decodeFromFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // Non-positive sizes would divide by zero in the sample calculation.
        if (TextUtils.isEmpty(path) || dstWidth <= 0 || dstHeight <= 0) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds only: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Without this reset the second decode would again return bounds only.
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
            Bitmap unscaled = BitmapFactory.decodeFile(path, options);
            if (unscaled == null) {
                return null;
            }
            Bitmap scaled = createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
            if (scaled != unscaled) {
                unscaled.recycle();
            }
            return scaled;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FIT uses the relatively longer side so the whole image shrinks to fit; CROP uses the shorter
     * one so the image still covers the destination. Example 4000x3000 into 400x400: CROP gives
     * 3000 / 400 = 7 and FIT gives 4000 / 400 = 10; rounding down keeps the decoded image large
     * enough.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        int sampleSize;
        if ((scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect)) {
            sampleSize = srcWidth / dstWidth;
        } else {
            sampleSize = srcHeight / dstHeight;
        }
        // A source smaller than the target gives 0, e.g. 200 / 400; 1 means no subsampling.
        return Math.max(1, sampleSize);
    }

    private static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaled.getWidth();
        int srcHeight = unscaled.getHeight();
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;

        Rect srcRect;
        Rect dstRect;
        if (scalingLogic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                // A wider source keeps its full height and cuts the sides: 1000x750 into 400x400
                // gives cropWidth 750 and left 125.
                int cropWidth = (int) (srcHeight * dstAspect);
                int left = (srcWidth - cropWidth) / 2;
                srcRect = new Rect(left, 0, left + cropWidth, srcHeight);
            } else {
                int cropHeight = (int) (srcWidth / dstAspect);
                int top = (srcHeight - cropHeight) / 2;
                srcRect = new Rect(0, top, srcWidth, top + cropHeight);
            }
            dstRect = new Rect(0, 0, dstWidth, dstHeight);
        } else {
            srcRect = new Rect(0, 0, srcWidth, srcHeight);
            if (srcAspect > dstAspect) {
                // 1000x750 into 400x400 gives 400x300; the max keeps an extreme panorama from
                // getting a zero height, which createBitmap rejects.
                dstRect = new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                dstRect = new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }

        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        // Filtering smooths the result when scaling.
        canvas.drawBitmap(unscaled, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
