/*
 * Decodes images from content URIs or file paths at reduced size. calculateInSampleSize reads only
 * the image bounds to choose the sample factor that decodeBitmap then applies, while decodeFile
 * does both steps for a file path. Each URI method opens its own stream through open, so the
 * content is read twice. rotate returns a turned copy of a bitmap.
 */
package com.scanlibrary.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /** The last bitmap decoded by decodeBitmap. */
    public static Bitmap bitmap;

    /**
     * The sample size that decodes the image at uri no smaller than width x height: the largest
     * power of two when powerOfTwo is set, else the largest whole ratio.
     */
    public static int calculateInSampleSize(Context context, Uri uri, int width, int height, boolean powerOfTwo)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        if (options.outWidth > width || options.outHeight > height) {
            if (powerOfTwo) {
                // For example, for a 4000x3000 image and a 1000x1000 target, sample 2 passes (2000
                // and 1500), but at 4 the height is 750, below 1000, so the result is 2.
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                    sample *= 2;
            } else {
                // For the same example, min(4000/1000, 3000/1000) = 3. The outer max keeps the
                // value at 1 when only one side exceeds the target, as with 2000x500 giving min(2,
                // 0).
                sample = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
            }
        }
        return sample;
    }

    /** Decodes the image at uri with the given sample size; null when it is not an image. */
    public static Bitmap decodeBitmap(Context context, int sampleSize, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        return bitmap;
    }

    /**
     * Decodes the image file at path sampled down by whole steps of maxSide on its longer side;
     * null when it is not an image.
     */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For example, a 4000x3000 file with maxSide 256 gives 4000 / 256 = 15. When the bounds
        // cannot be read, the quotient is not positive and max keeps the value at 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / maxSide);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A copy of source turned clockwise by degrees (negative turns anti-clockwise). */
    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With filtering on, the turned pixels are smoothed; for angles that are not multiples of
        // 90, the new bitmap is larger so it can hold the whole turned image.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The resolver can return null instead of throwing, so null is turned into an IOException
        // and callers have one failure path.
        if (in == null)
            throw new IOException("cannot open " + uri);
        return in;
    }
}
