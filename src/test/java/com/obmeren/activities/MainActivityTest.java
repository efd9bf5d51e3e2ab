/*
 * Tests MainActivity end to end and supplies helpers the other test classes share. launch grants
 * storage and camera, clears FileProvider's root cache, sets the activity up and lays it out at
 * 480 by 800. scan writes a small JPEG under the app root with a chosen modification time. names
 * reads the grid's file names after a fresh layout, and hostApp makes an intent resolve to an
 * outside app. The tests cover the start screen and permission refusals, the camera and gallery
 * paths into scanning and export, and the drawer with the rate and exit dialogs.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.SharedPreferences;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.camscanner.documents.R;
import com.google.android.material.navigation.NavigationView;
import com.obmeren.StartProgram;
import com.obmeren.application.ScannerApplication;
import com.obmeren.iab.BillerActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.ScanUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The host's part: grants storage and camera, starts the program and lets the loopers run. */
    static MainActivity start(Intent intent) {
        // Returns only the activity; callers that need pause, resume or recreate use launch.
        return launch(intent).get();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // Cleared first so the content Uris of this launch use this test's storage root.
        clearFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        layout(controller.get());
        return controller;
    }

    /** Each test has its own external storage; FileProvider keeps the first one it saw. */
    static void clearFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static void layout(MainActivity activity) {
        // Idling before the measure brings views added by posted work into the layout; idling
        // after it runs work that layout posted.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File scan(String name, long modified) throws IOException {
        File file = new File(ScannerApplication.rootPath, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time in milliseconds sets the gallery's date order; 1,000,000 sorts before
        // 3,000,000.
        file.setLastModified(modified);
        return file;
    }

    /** File names shown in the gallery grid, top to bottom. */
    static String names(MainActivity activity) {
        layout(activity);
        RecyclerView grid = activity.findViewById(R.id.galleryRecyclerView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only tiles the RecyclerView has laid out within the 800-pixel height are read.
            names.append(names.length() == 0 ? "" : ",").append(
                    ((TextView) grid.getChildAt(i).findViewById(R.id.nameTextView)).getText());
        }
        return names.toString();
    }

    /** An app of the host's that handles intent. */
    static void hostApp(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        // Any package and class name will do; only the resolve entry matters.
        app.activityInfo.packageName = "host.app";
        app.activityInfo.name = "host.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void startShowsTheScansNewestFirstOrTheEmptyTextAndRefusalAsksAgain() throws Exception {
        MainActivity activity = start(null);
        // No scans exist yet, so the empty text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataFoundTextView).getVisibility());
        assertEquals("Rapid Scanner", activity.getSupportActionBar().getTitle().toString());

        scan("old.jpg", 1_000_000L);
        scan("new.jpg", 3_000_000L);
        // Files in Documents and ScanCaptured stay out of the grid, so only new.jpg and old.jpg
        // appear, newest first.
        scan("Documents/inside.jpg", 5_000_000L);
        File shot = scan("ScanCaptured/shot.jpg", 5_000_000L);
        assertEquals("new.jpg,old.jpg", names(start(null)));
        // The cleanup task empties ScanCaptured in the background.
        for (int i = 0; i < 50 && shot.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shot.exists());

        // A result with one denial shows a dialog. Its positive button asks again, so a new
        // request replaces the old one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once both permissions are granted, the activity starts a new MainActivity and finishes
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both permissions denied, the dialog's neutral button closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The host's media store, as on devices that keep the file path (DATA) an app asks for. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * Maps each row Uri made by insert to the DATA path it was given.
         */
        final Map<Uri, String> paths = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids come from the map size plus one, so the first insert gets id 1.
            Uri row = ContentUris.withAppendedId(uri, paths.size() + 1);
            paths.put(row, values.getAsString(MediaStore.Images.Media.DATA));
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening for write creates the file at the recorded path, so the camera output lands
            // where DATA said. An unknown Uri gives a null path, and new File(null) throws
            // NullPointerException.
            return ParcelFileDescriptor.open(new File(paths.get(uri)),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void cameraShotAndPickedImageGoToScanAndTheScanResultToTheExportScreen() throws Exception {
        // Registers a camera app so the capture intent resolves.
        hostApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Registered under the media authority so the app's inserts and the capture output Uri
        // reach this provider.
        HostMediaStore mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        MainActivity activity = start(null);

        activity.findViewById(R.id.cameraBtn).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the shot as a camera would, through the output Uri that HostMediaStore opens at
        // the DATA path.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String shot = mediaStore.paths.get(output);
        assertTrue(shot.startsWith(ScannerApplication.rootPath + "/ScanCaptured/"));
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        assertEquals(shot, saved.getString("capturedPhoto"));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(shot, scan.getStringExtra(ScanUtils.Config.SOURCE_PATH_KEY));
        // 50 is the quality with no image_output set; after image_output is set to 40 below, 40 is
        // passed on.
        assertEquals(50, ScanActivity.compressQuality);

        File picked = scan("picked.jpg", 1000L);
        activity.findViewById(R.id.galleryBtn).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A file: Uri passes straight through as the scan's source path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picked.getPath(), scan.getStringExtra(ScanUtils.Config.SOURCE_PATH_KEY));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertEquals(activity.getString(R.string.error_sel_photo), ShadowToast.getTextOfLatestToast());

        // The trailing space shows the result path is trimmed, since the export extra must be the
        // bare path.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(ScanUtils.Config.RESULT_PATH_KEY, picked.getPath() + " "));
        Intent exported = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportedImageActivity.class.getName(), exported.getComponent().getClassName());
        assertEquals(picked.getPath(), exported.getStringExtra("exported_image"));

        PrefsHelper.getAppPrefs(activity).edit().putInt("image_output", 40).apply();
        // view_flag with view_path skips the picker and sends that image straight to scan.
        ActivityController<MainActivity> viewing = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("view_flag", true).putExtra("view_path", picked.getPath()));
        scan = shadowOf(viewing.get()).getNextStartedActivityForResult().intent;
        assertEquals(picked.getPath(), scan.getStringExtra(ScanUtils.Config.SOURCE_PATH_KEY));
        assertEquals(40, ScanActivity.compressQuality);
        // Recreated (a rotation): the one gallery stays, and the image isn't sent to scan again.
        shadowOf(viewing.get()).clearNextStartedActivities();
        activity = viewing.recreate().get();
        layout(activity);
        // After recreation no second scan is started, and exactly one fragment exists.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    private static Intent open(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensEachScreenAndTheRateDialogComesBeforeExit() throws Exception {
        StartProgram.installBilling();
        MainActivity activity = start(null);
        // The QR and barcode items open the same activity class.
        Class<?>[] screens = {SettingsActivity.class, QRBarCodeActivity.class, QRBarCodeActivity.class,
                MoreAppsActivity.class, DocumentsActivity.class, AboutActivity.class};
        int[] items = {R.id.nav_manage, R.id.nav_qrcode, R.id.nav_barcode, R.id.nav_more_apps, R.id.nav_scanned, R.id.nav_send};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), open(activity, items[i]).getComponent().getClassName());
        }
        Activity biller = Robolectric.buildActivity(BillerActivity.class, open(activity, R.id.nav_go_pro)).setup().get();
        // Polls about one second (50 × 20 ms) until the billing screen finishes; the unpaid answer
        // ends in the purchase_cancelled toast.
        for (int i = 0; i < 50 && !biller.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("text/plain", open(activity, R.id.nav_share).getType());
        assertEquals("market", open(activity, R.id.nav_rate_app).getData().getScheme());
        // From here on, only resolvable intents start; the update item's web link resolves through
        // hostApp.
        shadowOf(activity.getApplication()).checkActivities(true);
        hostApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.camscanner.documents")));
        assertEquals("https", open(activity, R.id.nav_update).getData().getScheme());

        SharedPreferences prefs = PrefsHelper.getAppPrefs(activity);
        // With both flags set, the first start shows no rate dialog and the next one does. That
        // start also no longer has the go-pro item.
        prefs.edit().putBoolean(AppConstants.exportReachKey, true).putBoolean(AppConstants.purchaseKey, true).apply();
        start(null);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        activity = start(null);
        assertEquals(null, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_go_pro));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.dismiss();
        activity.onBackPressed();
        // The first Back only shows the press_back_exit toast. The second shows the rate dialog
        // instead of finishing, and its neutral button then exits.
        assertEquals(activity.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // On this later start, two Backs finish the screen directly with no rate dialog in
        // between.
        activity = start(null);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
