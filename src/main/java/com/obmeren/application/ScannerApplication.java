/*
 * Sets the shared root folder path once, in Application.onCreate, which runs before any activity,
 * so other classes can read rootPath statically.
 */
package com.obmeren.application;

import android.app.Application;
import android.os.Environment;

/**
 * The application: holds the app folder on external storage, where scans, Documents/ (PDFs) and
 * ScanCaptured/ (camera shots) live.
 */
public class ScannerApplication extends Application {
    public static String rootPath;

    @Override
    public void onCreate() {
        super.onCreate();
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
    }
}
