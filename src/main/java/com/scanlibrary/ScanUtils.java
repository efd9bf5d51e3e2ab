/*
 * Holds the extra keys and static shared state used to pass a scan between activities, plus two
 * device helpers. cachedBitmap is a static slot that one screen writes and the next reads, so it
 * stays referenced for the life of the process until it is replaced.
 */
package com.scanlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class ScanUtils {

    /**
     * The scan hand-over: the source image path MainActivity sends to ScanActivity, the bitmap
     * ScanActivity crops for ResultActivity, and the saved path ResultActivity returns through
     * ScanActivity to MainActivity.
     */
    public static class Config {
        public static final String SOURCE_PATH_KEY = "scan_source_path";
        public static final String RESULT_PATH_KEY = "scan_result_path";
        /**
         * Static, so the bitmap stays reachable until it is overwritten or set to null.
         */
        public static Bitmap cachedBitmap;

        /** Height of the whole display in pixels. */
        public static int screenHeight() {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        /** Tells the media scanner about a saved file. */
        public static void scanMediaFile(Context context, File file) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }
}
