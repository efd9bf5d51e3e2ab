/*
 * Runs the home screen of a scanning app: a navigation drawer, a floating menu with camera and
 * gallery buttons, a gallery fragment, and a selection bar for multi-select actions. Images from
 * the camera, the gallery or a "view_path" intent extra go to ScanActivity under scanRequestCode,
 * and its result path opens ExportedImageActivity. On Android 6.0 and later, folder setup, cache
 * cleanup and the home fragment wait in checkPermissionsAndStart until storage and camera
 * permissions are granted, and a grant restarts the activity so that path runs again. The purchase
 * flag in preferences decides the drawer menu and whether ads load.
 * AppConstants.pendingCapturePath is shared with the cleanup task so that cached captures are kept
 * while a camera result is outstanding.
 */
package com.obmeren.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import modules.cab.widget.SelectionBar;
import modules.media.util.path.UriPathResolver;
import app.gallery.GalleryFragment;
import app.ui.listeners.ActionListener;

import com.camscanner.documents.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.scanlibrary.ScanActivity;
import com.scanlibrary.ScanUtils;
import com.obmeren.application.ScannerApplication;
import com.obmeren.iab.BillerActivity;
import com.obmeren.utils.AdBannerManager;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PrefsHelper;

import java.io.File;

/**
 * Acts as its own drawer-item listener and selection-bar callback, so menu clicks and bar events
 * all arrive here and are forwarded to the registered ActionListener.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SelectionBar.Callback {

    private NavigationView navigationView;
    /**
     * Background task that empties the capture folder; any earlier instance is cancelled before a
     * new one starts, and onStop cancels the current one.
     */
    private CacheCleanupTask cleanupTask;
    private LinearLayout adsLayout;
    private SearchView searchView;
    private FloatingActionMenu homeMenu;
    private FloatingActionButton cameraButton, galleryButton;
    /**
     * onActivityResult tells the results apart by these codes; scans use scanRequestCode (9) and
     * the permission request uses the literal 10, so all four codes must stay distinct.
     */
    private int cameraRequestCode = 8, galleryRequestCode = 7;
    /**
     * File path the camera is told to write to; empty until a capture starts, kept across
     * recreation under "capturedPhoto", and replaced by AppConstants.pendingCapturePath when empty
     * at result time.
     */
    private String capturedPath = "";
    /**
     * MediaStore row created by startCameraCapture for the photo; a non-OK camera result deletes
     * it. launchImageSource does not set it.
     */
    private Uri capturedUri;
    /**
     * Selection bar shown while items are selected; null when none is shown, and updateActionMode
     * only builds a new bar when this is null.
     */
    private SelectionBar actionMode;
    /**
     * Receiver of selection-bar actions; until setCabListener is called, bar item clicks do
     * nothing.
     */
    private ActionListener cabListener;
    /**
     * Set by the first back press and cleared 2 seconds later, so only a second press inside that
     * window leaves the screen.
     */
    private boolean backPressedOnce = false;
    private int scanRequestCode = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The interstitial is only loaded here; later showAd calls in startup and exit display it,
        // and nothing ad-related happens once a purchase is recorded.
        if (!PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
            InterstitialAdManager.loadAd(this);
        }
        setupViews(savedInstanceState);
    }

    /**
     * Builds the toolbar, drawer and floating menu, restores the selection bar and pending capture
     * path, and then starts the main flow either directly (below Android 6.0) or through the
     * permission check. It also counts app launches for the rate dialog and sizes the banner area.
     * savedInstanceState is null on a fresh start, which several steps use to run only once.
     */
    private void setupViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getString(R.string.app_name);
        SpannableString s = new SpannableString(title);
        // The span covers index 0 up to the title length, so every character of the app name is
        // drawn black.
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(s);

        adsLayout = findViewById(R.id.adsLayout);
        searchView = findViewById(R.id.searchView);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Puts the toggle icon in step with the drawer's current open or closed state, which
        // matters after a recreation with the drawer open.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // inflateMenu adds to the items already present, so the menu is cleared first and holds
        // only the pro or the regular drawer items.
        if (PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_pro);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }

        // Brings back a selection bar that was open before recreation; the captured path below is
        // restored for the same reason.
        actionMode = SelectionBar.restoreState(savedInstanceState, this, this);
        if (savedInstanceState != null
                && savedInstanceState.containsKey("capturedPhoto")) {
            capturedPath = savedInstanceState.getString("capturedPhoto");
        }
        homeMenu = findViewById(R.id.homeMenu);
        cameraButton = findViewById(R.id.cameraBtn);
        galleryButton = findViewById(R.id.galleryBtn);
        homeMenu.setClosedOnTouchOutside(true);
        setupMenuIconAnimation();

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Above Android 6.0 the capture goes through a MediaStore content Uri; on older
                // versions launchImageSource(0) passes a file Uri. Any exception from the
                // content-Uri path becomes a toast.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        startCameraCapture();
                    } catch (Exception e) {
                        if (!isFinishing()) {
                            Toast.makeText(
                                    MainActivity.this,
                                    "Problem while connecting to CAMERA. Ensure that device has camera.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    launchImageSource(0);
                }

                // The floating menu is closed after either camera path, whether or not the launch
                // worked.
                homeMenu.close(true);
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 selects the gallery branch of launchImageSource; any value other than 0 does
                // the same.
                launchImageSource(1);
                homeMenu.close(true);
            }
        });

        // Below API 23 permissions are granted at install, so the startup steps run immediately
        // instead of through checkPermissionsAndStart.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) { // Runtime permissions are
            // not needed below
            // Android 6.0
            if (!PrefsHelper.getAppPrefs(this)
                    .getBoolean(AppConstants.purchaseKey, false)) {
                InterstitialAdManager.showAd();
            }
            // Cancelling the earlier task first keeps at most one cleanup started by this
            // activity.
            if (cleanupTask != null) {
                cleanupTask.cancel(true);
            }
            cleanupTask = new CacheCleanupTask();
            cleanupTask.execute();
            // Only on the first creation: after a recreation the gallery fragment is restored and
            // the image has already gone to ScanActivity.
            if (savedInstanceState == null) showHomeFragment();
            // An image handed over through "view_path" goes straight to ScanActivity; the
            // null-bundle guard stops it being sent a second time after a recreation.
            if (savedInstanceState == null && getIntent().getBooleanExtra("view_flag", false)) {
                String captured = getIntent().getStringExtra("view_path");
                if (captured != null) {
                    // The root folder and its capture and document subfolders are created before
                    // scanning so later writes have a place to go.
                    File Fpath = new File(ScannerApplication.rootPath);
                    if (!Fpath.exists()) {
                        Fpath.mkdirs();
                    }
                    File file = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/RapidScanner/ScanCaptured");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File docpath = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/RapidScanner/Documents");
                    if (!docpath.exists()) {
                        docpath.mkdirs();
                    }
                    // ScanActivity reads this static quality at launch, so it is set right before
                    // each start; 50 is used when the "image_output" preference has never been
                    // saved.
                    ScanActivity.compressQuality = PrefsHelper.getAppPrefs(this)
                            .getInt("image_output", 50);
                    startActivityForResult(new Intent(this, ScanActivity.class)
                            .putExtra(ScanUtils.Config.SOURCE_PATH_KEY,
                                    captured), scanRequestCode);
                }
            }
        } else {
            checkPermissionsAndStart();
        }

        // Launch counter: the first launch reads 0 and stores 1, the second reads 1 and stores 2,
        // and from the third launch (reading 2) the counter stops changing and the rate dialog may
        // appear.
        int totalAppOpened = PrefsHelper.getAppPrefs(this).getInt(
                AppConstants.totalOpenedKey, 0);
        if (totalAppOpened > 1) {
            if (!PrefsHelper.getAppPrefs(this).getBoolean(
                    AppConstants.neverShowKey, false)) {
                // The dialog also needs exportReachKey set and neverShowKey unset;
                // showRateDialog(false) keeps the activity open whatever button is chosen.
                boolean shouldStartRate = PrefsHelper.getAppPrefs(this)
                        .getBoolean(AppConstants.exportReachKey, false);
                if (shouldStartRate) {
                    if (!isFinishing()) {
                        showRateDialog(false);
                    }
                }
            }
        } else {
            totalAppOpened++;
            PrefsHelper.getAppPrefs(this).edit()
                    .putInt(AppConstants.totalOpenedKey, totalAppOpened)
                    .apply();
        }

        // Marks the gallery item as the current screen in the drawer.
        navigationView.setCheckedItem(R.id.nav_gallery);
        if (!PrefsHelper.getAppPrefs(this)
                .getBoolean(AppConstants.purchaseKey, false)) {
            // Size the banner area by the screen height in dp
            ViewGroup.LayoutParams params = adsLayout.getLayoutParams();
            // Banner height by screen height in dp: up to 400 gives 32dp, 401 to 720 gives 50dp,
            // above that 90dp. A 1920px screen at density 3.0 is 640dp, so it gets 50dp, converted
            // back to pixels by dpToPxDensity.
            float screenHeight = getScreenHeightDp();
            if (screenHeight <= 400) {
                params.height = (int) AppConstants.dpToPxDensity(MainActivity.this,
                        32.0f);
            } else if (screenHeight > 400 && screenHeight <= 720) {
                params.height = (int) AppConstants.dpToPxDensity(MainActivity.this,
                        50.0f);
            } else {
                params.height = (int) AppConstants.dpToPxDensity(MainActivity.this,
                        90.0f);
            }
        }
    }

    /**
     * Adds a new GalleryFragment into the main container; a commit after the state is saved throws
     * IllegalStateException, which is caught and printed so startup continues without the
     * fragment.
     */
    private void showHomeFragment() {
        GalleryFragment galleryFragment = new GalleryFragment();
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.mainView, galleryFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On API 23 and later, asks for both permissions with request code 10 if either is missing;
     * otherwise creates the folders, shows the interstitial, restarts cleanup, and on a fresh
     * screen adds the gallery fragment and forwards any "view_path" image. Called from setupViews
     * and from the permission dialog's Enable button.
     */
    @SuppressLint("NewApi")
    private void checkPermissionsAndStart() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int checkFile = checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int checkCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if (checkFile != PackageManager.PERMISSION_GRANTED
                    || checkCamera != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together even when one is already held; the
                // answer arrives in onRequestPermissionsResult under code 10.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 10);
            } else {
                File fpath = new File(Environment
                        .getExternalStorageDirectory().getAbsolutePath()
                        + "/RapidScanner");
                if (!fpath.exists()) {
                    fpath.mkdirs();
                }
                File file = new File(Environment
                        .getExternalStorageDirectory().getAbsolutePath()
                        + "/RapidScanner/ScanCaptured");
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (!PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
                    InterstitialAdManager.showAd();
                }
                if (cleanupTask != null) {
                    cleanupTask.cancel(true);
                }
                cleanupTask = new CacheCleanupTask();
                cleanupTask.execute();
                // After a recreation the restored gallery fragment stays, and the view_flag image
                // has already gone to ScanActivity.
                if (getSupportFragmentManager().findFragmentById(R.id.mainView) != null) {
                    return;
                }
                showHomeFragment();

                if (getIntent().getBooleanExtra("view_flag", false)) {
                    String captured = getIntent().getStringExtra("view_path");
                    if (captured != null) {
                        File docpath = new File(Environment
                                .getExternalStorageDirectory().getAbsolutePath()
                                + "/RapidScanner/Documents");
                        if (!docpath.exists()) {
                            docpath.mkdirs();
                        }
                        ScanActivity.compressQuality = PrefsHelper.getAppPrefs(this)
                                .getInt("image_output", 50);
                        startActivityForResult(new Intent(MainActivity.this,
                                ScanActivity.class).putExtra(
                                ScanUtils.Config.SOURCE_PATH_KEY,
                                captured), scanRequestCode);
                    }
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 10 is handled, and any single denial makes isGranted false. An empty
        // result array leaves isGranted true and takes the grant branch.
        if (requestCode == 10) {
            boolean isGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }
            if (isGranted) {
                // After a grant the activity restarts itself, carrying "view_flag" and "view_path"
                // when present, so the new instance passes the permission check in onCreate and
                // runs the full startup.
                if (getIntent().getBooleanExtra("view_flag", false)) {
                    String captured = getIntent().getStringExtra("view_path");
                    if (captured == null) {
                        startActivity(new Intent(MainActivity.this,
                                MainActivity.class));
                    } else {
                        startActivity(new Intent(MainActivity.this,
                                MainActivity.class).putExtra("view_flag",
                                getIntent().getBooleanExtra("view_flag", false))
                                .putExtra("view_path", captured));
                    }
                } else {
                    startActivity(new Intent(MainActivity.this,
                            MainActivity.class));
                }
                finish();

            } else {
                // A denial shows a dialog whose Enable button asks again and whose Dismiss button
                // finishes the activity.
                if (!isFinishing()) {
                    showPermissionDialog();
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must choose Enable
     * (ask again) or Dismiss (close the screen); the message is app name, permission text, app
     * name and a period.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.app_name)
                + getString(R.string.permission_message)
                + getString(R.string.app_name) + ".");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.enable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkPermissionsAndStart();
                    }
                });
        builder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == cameraRequestCode) {

            if (resultCode == Activity.RESULT_OK) {
                // When this field is empty at result time, the path recorded in
                // AppConstants.pendingCapturePath is used instead.
                if (TextUtils.isEmpty(capturedPath)) {
                    capturedPath = AppConstants.pendingCapturePath;
                }

                ScanActivity.compressQuality = PrefsHelper.getAppPrefs(this)
                        .getInt("image_output", 50);
                // Clearing the pending path after it is copied lets clearCapturedFiles delete
                // files again on its next run.
                AppConstants.pendingCapturePath = "";
                startActivityForResult(new Intent(MainActivity.this,
                                ScanActivity.class)
                                .putExtra(ScanUtils.Config.SOURCE_PATH_KEY,
                                        capturedPath),
                        scanRequestCode);

            } else {
                // A cancelled or failed capture also clears the pending path so later cleanups are
                // no longer skipped.
                AppConstants.pendingCapturePath = "";
                // The MediaStore row inserted for this capture has no picture: it is removed.
                if (capturedUri != null) {
                    getContentResolver().delete(capturedUri, null, null);
                }
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    // A null data intent or an unresolvable Uri throws here and ends in the error
                    // toast; ScanActivity receives a file path, so the Uri is resolved to one
                    // first.
                    Uri uri = data.getData();
                    File Fpath = new File(ScannerApplication.rootPath);
                    if (!Fpath.exists()) {
                        Fpath.mkdirs();
                    }
                    String pPath = UriPathResolver.resolvePath(this, uri);
                    ScanActivity.compressQuality = PrefsHelper.getAppPrefs(this)
                            .getInt("image_output", 50);
                    startActivityForResult(new Intent(this, ScanActivity.class)
                                    .putExtra(ScanUtils.Config.SOURCE_PATH_KEY,
                                            pPath),
                            scanRequestCode);

                } catch (Exception e) {

                    if (!isFinishing()) {
                        Toast.makeText(this, R.string.error_sel_photo,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == scanRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned image's path is trimmed and handed to ExportedImageActivity under
                // "exported_image".
                String customImagePath = data.getStringExtra(
                        ScanUtils.Config.RESULT_PATH_KEY).trim();

                startActivity(new Intent(MainActivity.this,
                        ExportedImageActivity.class).putExtra(
                        "exported_image", customImagePath));

            }
        }
    }

    /**
     * Names the photo <current millis>.jpg in the capture folder and records the path in both
     * capturedPath and pendingCapturePath before launching, so cleanup leaves the folder alone. A
     * MediaStore row whose DATA points at that path is inserted and its Uri given to the camera
     * with read and write grants. With no camera app, only a toast is shown.
     */
    private void startCameraCapture() {
        File Fpath = new File(ScannerApplication.rootPath);
        if (!Fpath.exists()) {
            Fpath.mkdirs();
        }
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/RapidScanner/ScanCaptured");
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = System.currentTimeMillis() + ".jpg";
        capturedPath = ScannerApplication.rootPath + "/ScanCaptured/" + name;
        AppConstants.pendingCapturePath = capturedPath;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            ContentValues values = new ContentValues(1);
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            values.put(android.provider.MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(android.provider.MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(android.provider.MediaStore.Images.Media.DATA, capturedPath);

            capturedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The grant flags let the camera app write to the content Uri this app created.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
            startActivityForResult(cameraIntent, cameraRequestCode);
        } else {
            if (!isFinishing()) {
                Toast.makeText(
                        this,
                        R.string.no_camera_found,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void launchImageSource(int i) {
        if (i == 0) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File Fpath = new File(ScannerApplication.rootPath);
            if (!Fpath.exists()) {
                Fpath.mkdirs();
            }
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/RapidScanner/ScanCaptured");
            if (!file.exists()) {
                file.mkdirs();
            }
            String name = System.currentTimeMillis() + ".jpg";
            capturedPath = ScannerApplication.rootPath + "/ScanCaptured/" + name;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedPath)));
            // Recording the pending path keeps clearCapturedFiles from deleting the capture folder
            // while the camera is open.
            AppConstants.pendingCapturePath = capturedPath;
            try {
                startActivityForResult(cameraIntent, cameraRequestCode);
            } catch (Exception e) {
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.problem_camera,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            try {
                startActivityForResult(
                        new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        galleryRequestCode);
            } catch (Exception ex) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, galleryRequestCode);
            }
        }
    }

    /**
     * Back closes an open drawer first. Otherwise it takes two presses within 2 seconds to leave;
     * on the first such exit with exportReachKey set and neverShowKey unset, firstTimeKey is
     * stored and the rate dialog takes the place of the exit. Every other exit calls the default
     * back handling, shows the interstitial and destroys the banner.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                if (!PrefsHelper.getAppPrefs(this).getBoolean(
                        AppConstants.firstTimeKey, false)) {
                    if (!PrefsHelper.getAppPrefs(this).getBoolean(
                            AppConstants.neverShowKey, false)) {
                        boolean shouldStartRate = PrefsHelper.getAppPrefs(this)
                                .getBoolean(AppConstants.exportReachKey, false);
                        if (shouldStartRate) {
                            PrefsHelper.getAppPrefs(this).edit()
                                    .putBoolean(AppConstants.firstTimeKey, true)
                                    .apply();
                            // With shouldExit true, each dialog button also closes the activity, so
                            // exit still happens after rating or choosing Later.
                            showRateDialog(true);
                        } else {
                            super.onBackPressed();
                            InterstitialAdManager.showAd();
                            AdBannerManager.destroy();
                        }
                    } else {
                        super.onBackPressed();
                        InterstitialAdManager.showAd();
                        AdBannerManager.destroy();
                    }
                } else {
                    super.onBackPressed();
                    InterstitialAdManager.showAd();
                    AdBannerManager.destroy();
                }
            } else {
                this.backPressedOnce = true;

                if (!isFinishing()) {
                    Toast.makeText(this,
                            getString(R.string.press_back_exit),
                            Toast.LENGTH_SHORT).show();
                }
                // The Handler uses the main thread's looper, so the flag is reset on the UI thread
                // 2000 ms after the first press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }

        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Each drawer item opens its screen or action; the rate and update items both open the store
     * listing, the gallery item does nothing since it is the current screen, and the drawer is
     * closed and true returned so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_gallery) {
            // Gallery is the current screen
        } else if (id == R.id.nav_go_pro) {
            startActivity(new Intent(MainActivity.this, BillerActivity.class));
        } else if (id == R.id.nav_scanned) {
            startActivity(new Intent(MainActivity.this,
                    DocumentsActivity.class));
        } else if (id == R.id.nav_manage) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (id == R.id.nav_qrcode) {
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class)
                    .putExtra(AppConstants.scanTypeKey,
                            getString(R.string.qr_code)));
        } else if (id == R.id.nav_barcode) {
            startActivity(new Intent(MainActivity.this, QRBarCodeActivity.class)
                    .putExtra(AppConstants.scanTypeKey,
                            getString(R.string.bar_code)));
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_app) {
            openStoreListing();
        } else if (id == R.id.nav_more_apps) {
            startActivity(new Intent(this, MoreAppsActivity.class));
        } else if (id == R.id.nav_send) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_update) {
            openStoreListing();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The set is handed to the floating menu, which plays it on each open or close: a 50 ms shrink
     * to 20% scale, then a 150 ms grow back to full size.
     */
    private void setupMenuIconAnimation() {
        // Shrink the menu icon, then grow it back while swapping the image.
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(
                homeMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(
                homeMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(
                homeMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(
                homeMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon is swapped when the grow phase starts, while it is at 20% scale, so the
                // change from add-photo to close (or back) is barely seen.
                homeMenu.getMenuIconView()
                        .setImageResource(
                                homeMenu.isOpened() ? R.drawable.ic_close
                                        : R.drawable.ic_add_photo);

            }
        });
        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) starts the grow pair once the shrink ends; with() keeps each Y
        // animation in step with its X animation.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Tension 2 makes the scale go past its end value and settle back, giving the icon a small
        // bounce.
        set.setInterpolator(new OvershootInterpolator(2));
        homeMenu.setIconToggleAnimatorSet(set);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial counters are static, so they are reset when this screen is destroyed
        // and a new one starts from zero.
        InterstitialAdManager.adShownCount = 0;
        InterstitialAdManager.adLoadCount = 0;
    }

    /**
     * Called with the number of selected items. A positive count creates the bar once and sets its
     * title with the count, e.g. 3 gives the cab_title text for 3; zero or less with an active bar
     * resets, finishes and drops it so the next selection builds a new one.
     */
    public void updateActionMode(int count) {
        if (count > 0) {
            if (actionMode == null) {
                SelectionBar cab = new SelectionBar(this,
                        R.id.cabMain);
                cab.setMenu(R.menu.cab_menu_main);
                cab.setBackgroundColorRes(R.color.grid_foreground_selected);
                cab.setCloseDrawableRes(R.drawable.ic_close);

                cab.start(this);
                actionMode = cab;
            }
            actionMode.setTitleRes(R.string.cab_title, count);
        } else if (actionMode != null && actionMode.isActive()) {
            actionMode.reset();
            actionMode.finish();
            actionMode = null;
        }

    }

    /**
     * Closing the bar asks the listener to drop its selection, keeping the item views and the bar
     * in agreement.
     */
    @Override
    public boolean onCabFinished(SelectionBar cab) {
        if (null != cabListener) {
            cabListener.cancelSelection();
        }
        return true;

    }

    @Override
    public boolean onCabCreated(SelectionBar cab, Menu menu) {
        return true;
    }

    /**
     * Maps bar items to listener actions: pdf_cab to PDF options, done to deleting the selected
     * items, share_cab to sharing them; other ids are ignored, and true marks the click as
     * handled.
     */
    @Override
    public boolean onCabItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.pdf_cab) {
            if (null != cabListener) {
                cabListener.showPdfOptions();
            }

        } else if (item.getItemId() == R.id.done) {
            if (null != cabListener) {
                cabListener.deleteSelected();
            }

        } else if (item.getItemId() == R.id.share_cab) {
            if (null != cabListener) {
                cabListener.shareSelected();
            }

        }
        return true;

    }

    public void setCabListener(ActionListener cabListener) {
        this.cabListener = cabListener;
    }

    /**
     * After this, bar actions are ignored until another listener is set.
     */
    public void clearCabListener() {
        if (null != cabListener) {
            cabListener = null;
        }
    }

    /**
     * The selection bar's state and a non-empty capture path are saved; setupViews and
     * onRestoreInstanceState read "capturedPhoto" back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != actionMode) {
            actionMode.saveState(outState);
        }
        if (null != capturedPath && !TextUtils.isEmpty(capturedPath)) {
            outState.putString("capturedPhoto", capturedPath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The path is restored before calling super, so it is in place before the restored views
        // and fragments see the state.
        if (savedInstanceState.containsKey("capturedPhoto")) {
            capturedPath = savedInstanceState.getString("capturedPhoto");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The banner is attached each time the screen resumes and paused in onPause, only when no
     * purchase is recorded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
            if (null != adsLayout) {
                AdBannerManager.attachTo(adsLayout);
            }
        }
    }

    /**
     * Hides or shows the home title view on request from other code holding this activity.
     */
    public void hideHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.GONE);
    }

    public void showHomeTitle() {
        findViewById(R.id.homeTitleTV).setVisibility(View.VISIBLE);
    }

    /**
     * Runs clearCapturedFiles on a background thread so file deletion doesn't block the UI; it is
     * started by the startup steps and cancelled in onStop or before a new run.
     */
    private class CacheCleanupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            clearCapturedFiles();
            return null;
        }
    }

    /**
     * Deletes each plain file directly inside the capture folder and tells the media scanner about
     * each one so galleries drop it; subfolders are left. Any exception ends the run quietly: a
     * null listing from listFiles makes the loop throw, the empty catch absorbs it, and nothing is
     * deleted.
     */
    private void clearCapturedFiles() {
        // Runs only when no capture is pending. A non-empty AppConstants.pendingCapturePath means a
        // camera photo may still be on its way into ScanCaptured.
        if (TextUtils.isEmpty(AppConstants.pendingCapturePath)) {
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/RapidScanner/ScanCaptured");
            if (file.exists() && file.isDirectory()) {
                File[] files = null;
                try {
                    files = file.listFiles();
                    for (File f : files) {

                        if (f != null && !f.isDirectory()) {
                            f.delete();
                            AppConstants.notifyMediaScanner(this, f);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The floating menu is closed before pausing so it isn't left open when the screen
        // returns.
        homeMenu.close(true);
        super.onPause();
        if (!PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
            AdBannerManager.pause();
        }
    }

    @Override
    protected void onStop() {
        // Cancels cleanup when the screen is no longer visible; the next startup run starts a
        // fresh task.
        super.onStop();
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
        }

    }

    /**
     * Shares plain text made of the app name, the share_content string and the package name
     * through ACTION_SEND; the system picks the receiving app.
     */
    private void shareApp() {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                + getString(R.string.share_content) + getPackageName());
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Converts pixels to dp by dividing by density, e.g. 2400px at density 3.0 is 800dp, which
     * puts the banner in its 90dp bracket.
     */
    private float getScreenHeightDp() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    /**
     * The dialog cannot be cancelled, so the user must touch the stars or press a button. Touching
     * the rating bar or pressing five stars sets neverShowKey and opens the store listing; Later
     * resets the launch counter to 0, so the dialog can come back from the third launch after
     * that. With shouldExit true, each choice also finishes the activity.
     */
    private void showRateDialog(final boolean shouldExit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        @SuppressLint("InflateParams") final View view = View.inflate(this,
                R.layout.rate_view, null);
        builder.setTitle(getString(R.string.rate)
                + getString(R.string.app_name));
        builder.setView(view);
        TextView rateTextView = view.findViewById(R.id.rateTextView);
        rateTextView.setText(R.string.rate_message);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        // Returning true consumes the touch, so the bar never records a rating; the first touch
        // event alone counts as a choice.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PrefsHelper.getAppPrefs(MainActivity.this).edit()
                        .putBoolean(AppConstants.neverShowKey, true).apply();
                openStoreListing();
                if (shouldExit) {
                    finish();
                }

                return true;
            }
        });
        builder.setPositiveButton(R.string.five_stars,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefsHelper.getAppPrefs(MainActivity.this).edit()
                                .putBoolean(AppConstants.neverShowKey, true)
                                .apply();
                        openStoreListing();
                        if (shouldExit) {
                            finish();
                        }
                    }
                });
        builder.setNeutralButton(R.string.later,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PrefsHelper.getAppPrefs(MainActivity.this).edit()
                                .putInt(AppConstants.totalOpenedKey, 0).apply();

                        if (shouldExit) {
                            finish();
                        }

                    }
                });

        builder.show();
    }

    private void openStoreListing() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
    }
}
