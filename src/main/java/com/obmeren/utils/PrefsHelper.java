package com.obmeren.utils;

import android.content.Context;
import android.content.SharedPreferences;

// This class helps to make shared prefs code less verbose to write.
public class PrefsHelper {
    public static SharedPreferences getAppPrefs(Context context) {
        // Every caller shares this one file.
        return context.getSharedPreferences("scanner_prefs", Context.MODE_PRIVATE);
    }
}
