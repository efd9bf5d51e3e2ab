/*
 * Holds the preference key strings used with PrefsHelper's shared prefs (for example purchaseKey
 * in BillerActivity), one mutable capture path, and small helpers. The helpers give the screen
 * size in pixels, two dp-to-pixel conversions and a media-scanner broadcast for a written file.
 * Every member is static, so no instance is ever needed.
 */
package com.obmeren.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class AppConstants {
    /**
     * Starts empty, and as a mutable static it can be set by any class; the value lasts only as
     * long as the process.
     */
    public static String pendingCapturePath = "";

    public static String totalOpenedKey = "total_opened";
    public static String exportReachKey = "export_reach";
    public static String neverShowKey = "never_show_flag";
    public static String paperSizeKey = "paper_size";
    public static String paperMarginsKey = "paper_margins_flag";
    public static String askRenameKey = "ask_rename_flag";
    public static String purchaseKey = "purchase_flag";
    public static String instructionsKey = "instructions_flag";
    public static String firstTimeKey = "is_first_time";
    public static String scanTypeKey = "scan_type";
    public static String scanResultKey = "scan_result";
    public static String scanCodeTypeKey = "scan_code_type";
    public static String keepScreenOnKey = "keep_screen_on";
    public static String enableSoundKey = "enable_sound";
    public static String consentCheckKey = "consent_check";

    /**
     * Reads system Resources, so no Context is needed.
     */
    public static int getDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void notifyMediaScanner(Context ctx, File filePath) {
        // From KitKat on, only the given file is scanned. Older versions get a MEDIA_MOUNTED
        // broadcast for the fixed RapidScanner folder on external storage, whatever filePath is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(filePath);
            scanIntent.setData(contentUri);
            ctx.sendBroadcast(scanIntent);
        } else {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner");
            ctx.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(folder)));
        }
    }

    /**
     * Example: 16 dp at density 2.0 gives 32.0 px.
     */
    public static float dpToPxDensity(Context context, float dpValue) {
        return (dpValue * context.getResources().getDisplayMetrics().density);
    }

    // This method converts dp unit to equivalent pixels, depending on device density.
    public static float dpToPxDpi(float dp, Context context) {
        // Scales by densityDpi over 160 (DENSITY_DEFAULT); for example, 16 dp at 480 dpi gives 16
        // × 3 = 48 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
