/*
 * Provides four whole-bitmap filters that share three helpers. pixels copies the source into an
 * array of ARGB ints, each filter rewrites the colour channels while keeping the top alpha byte,
 * and bitmap wraps the array in a new bitmap of the same size. Presets only pick the strength
 * constants.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The filter presets of the scan result screen, computed on the CPU (the served GPUImage has no
 * such class, and its filters need OpenGL). Each returns a new ARGB bitmap and keeps alpha.
 */
public class FilterPresets {

    public enum Preset {KINAKARO_PHELE, KINAKAR_MADYA}

    /** Magic colour: saturation and contrast raised, more so by KINAKAR_MADYA. */
    public static Bitmap magicColor(Context context, Preset preset, Bitmap source) {
        float saturation = preset == Preset.KINAKARO_PHELE ? 1.3f : 1.6f;
        float contrast = preset == Preset.KINAKARO_PHELE ? 1.3f : 1.5f;
        int[] p = pixels(source);
        for (int i = 0; i < p.length; i++) {
            // The shift is applied before the mask, and the mask removes the sign bits that the
            // shift carries down from the alpha byte.
            int r = p[i] >> 16 & 0xFF, g = p[i] >> 8 & 0xFF, b = p[i] & 0xFF;
            float l = luminance(r, g, b);
            // For example, under KINAKARO_PHELE the pixel (200,100,100) has l = 129.9. Red becomes
            // 129.9 + 70.1 x 1.3 = 221.03, then (221.03 - 128) x 1.3 + 128 = 248.9, which rounds
            // to 249. Green and blue each become 80.
            p[i] = p[i] & 0xFF000000
                    | clamp(((l + (r - l) * saturation) - 128) * contrast + 128) << 16
                    | clamp(((l + (g - l) * saturation) - 128) * contrast + 128) << 8
                    | clamp(((l + (b - l) * saturation) - 128) * contrast + 128);
        }
        return bitmap(source, p);
    }

    /** Black and white: white where the luminance reaches the preset's threshold, else black. */
    public static Bitmap blackAndWhite(Context context, Preset preset, Bitmap source) {
        // The lower threshold whitens more pixels: a luminance of 110 is white under KINAKAR_MADYA
        // but black under KINAKARO_PHELE.
        int threshold = preset == Preset.KINAKARO_PHELE ? 128 : 96;
        int[] p = pixels(source);
        for (int i = 0; i < p.length; i++) {
            float l = luminance(p[i] >> 16 & 0xFF, p[i] >> 8 & 0xFF, p[i] & 0xFF);
            p[i] = p[i] & 0xFF000000 | (l >= threshold ? 0xFFFFFF : 0);
        }
        return bitmap(source, p);
    }

    /** Sharpen: each channel plus amount times its difference from the mean of its 4 neighbours. */
    public static Bitmap sharpen(Context context, float amount, Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        // Neighbours are read from the unchanged p while results go to the clone, so the one-pixel
        // border keeps its source values. An image narrower or shorter than 3 pixels comes back
        // unchanged.
        int[] p = pixels(source), out = p.clone();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x, c = p[i] & 0xFF000000;
                // Shifts 0, 8 and 16 cover blue, green and red; alpha was already placed in c.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int v = p[i] >> shift & 0xFF;
                    int sum = (p[i - 1] >> shift & 0xFF) + (p[i + 1] >> shift & 0xFF)
                            + (p[i - w] >> shift & 0xFF) + (p[i + w] >> shift & 0xFF);
                    // For example, with amount 1, a value of 100 whose neighbours sum to 320 (mean
                    // 80) becomes 100 + 20 = 120.
                    c |= clamp(v + amount * (v - sum / 4f)) << shift;
                }
                out[i] = c;
            }
        }
        return bitmap(source, out);
    }

    /** Gray: each pixel's luminance in all three channels. */
    public static Bitmap gray(Context context, Bitmap source) {
        int[] p = pixels(source);
        for (int i = 0; i < p.length; i++) {
            // The weights add up to 1, so white stays near 255; clamp rounds the result and keeps
            // it within 0 to 255.
            int l = clamp(luminance(p[i] >> 16 & 0xFF, p[i] >> 8 & 0xFF, p[i] & 0xFF));
            p[i] = p[i] & 0xFF000000 | l << 16 | l << 8 | l;
        }
        return bitmap(source, p);
    }

    private static float luminance(int r, int g, int b) {
        return 0.299f * r + 0.587f * g + 0.114f * b;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int[] pixels(Bitmap source) {
        int[] p = new int[source.getWidth() * source.getHeight()];
        // The row stride equals the width, so pixel (x, y) sits at y * w + x, which sharpen's
        // neighbour indexing relies on.
        source.getPixels(p, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return p;
    }

    private static Bitmap bitmap(Bitmap source, int[] p) {
        return Bitmap.createBitmap(p, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
