// Stand-in for org.opencv.android.Utils of OpenCV's Android SDK, which can't run here (its JNI
// library is Android's): copies pixels between a Bitmap (ARGB) and an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols(), h = mat.rows();
        // Four channels are assumed; the library also accepts one- and three-channel Mats and
        // checks that sizes match.
        byte[] rgba = new byte[w * h * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (rgba[4 * i + 3] & 0xFF) << 24 | (rgba[4 * i] & 0xFF) << 16
                    | (rgba[4 * i + 1] & 0xFF) << 8 | (rgba[4 * i + 2] & 0xFF);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
