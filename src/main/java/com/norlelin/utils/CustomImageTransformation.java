/*
 * A Picasso transformation that rescales each loaded bitmap to a fixed width while keeping its
 * aspect ratio, so the height follows from the source image.
 */
package com.norlelin.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Transformation;

public class CustomImageTransformation implements Transformation {
    private int targetWidth;

    /**
     * Only the width is stored; the height is recomputed per image in transform.
     */
    public CustomImageTransformation(int targetHeight, int targetWidth) {
        this.targetWidth = targetWidth;
    }

    /**
     * The view's width is read once, at construction time, not when transform runs.
     */
    public CustomImageTransformation(ImageView imageView) {
        targetWidth = imageView.getWidth();
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // For an 800x600 source and a target width of 400, the ratio is 0.75 and the height
        // becomes 300.
        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
        int targetHeight = (int) (targetWidth * aspectRatio);
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "";
    }
}
