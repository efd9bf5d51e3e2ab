/*
 * Drives the scanner screen end to end. start builds the activity for a scan type and idles the
 * scanner view's camera thread so it opens the camera, then hands the preview a working surface so
 * frames can flow. show paints a barcode into one preview frame, pushes it through the camera's
 * preview callback and returns whatever activity the scan started. beeped looks at every media
 * player created so far to tell whether the beep sounded. start must run before show, since show
 * reads the camera and activity fields that start sets.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.camscanner.documents.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The camera is Robolectric's ShadowCamera; frames are handed to it as a phone's back camera would deliver them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class QRBarCodeActivityTest {

    private QRBarCodeActivity activity;
    /**
     * The camera opened by the scanner view, read out of its private wrapper in start; show needs
     * it for the preview size and for the callback.
     */
    private Camera camera;
    /**
     * Every MediaPlayer Robolectric creates, collected by the listener set in start; the list is
     * never cleared, so a second start in one test keeps the earlier players.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private void start(int scanType) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera turned 90 degrees from the portrait screen; show relies on this angle when
        // it maps screen pixels to sensor pixels.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        String beep = "android.resource://com.camscanner.documents/" + R.raw.scanner_beep;
        // Registers media info for the beep's resource URI, so the player can load it under
        // ShadowMediaPlayer rather than meet unknown media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The extra carries the resolved text of the given string resource, not the resource id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRBarCodeActivity.class)
                .putExtra(AppConstants.scanTypeKey, RuntimeEnvironment.getApplication().getString(scanType));
        activity = Robolectric.buildActivity(QRBarCodeActivity.class, intent).setup().get();

        ZXingScannerView view = activity.findViewById(R.id.scannerView);
        // The scanner view opens the camera on its own HandlerThread; idling that looper runs the
        // open, and idling the main looper then runs whatever the open posted back.
        HandlerThread cameraThread = ReflectionHelpers.getField(view, "mCameraHandlerThread");
        shadowOf(cameraThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after both loopers are idle, because the camera open runs on them.
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraWrapper"), "mCamera");
        // the device hands the preview its surface
        CameraPreview preview = ReflectionHelpers.getField(view, "mPreview");
        // Overrides getSurface to return a Surface backed by a new SurfaceTexture, for the preview
        // to attach to.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(false));
            }
        };
        // surfaceCreated and then surfaceChanged are called in the order the platform uses, with
        // the preview view's own measured size.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
    }

    /** The camera delivers one NV21 frame (Y plane = grey levels) showing the code upright on the portrait screen. */
    private Intent show(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The size is given in screen terms, h/2 wide by w/4 tall, because the screen is the
        // sensor frame turned; for example, w=640 and h=480 ask for 240 by 160.
        BitMatrix code = new MultiFormatWriter().encode(text, format, h / 2, w / 4);
        // left and top centre the code in the h-by-w portrait picture; with h=480, a 240-wide code
        // starts at column 120.
        int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
        // NV21 is a full-size Y plane followed by a half-size interleaved chroma plane, w*h*3/2
        // bytes in all; only the Y plane is written here.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // the sensor is turned 90° from the screen: sensor (x, y) is screen (h - 1 - y, x)
                int col = h - 1 - y - left, row = x - top;
                // Pixels outside the code's bounds form the quiet zone and stay white.
                boolean dark = col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row);
                // The Y plane is stored row by row in sensor order at y*w+x; 0 is black and 255
                // white.
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        // Delivers the frame as the camera would; idling the main looper then runs the result
        // handling that reaches the activity.
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the frame led to no started activity, which the EAN-13-in-QR-mode
        // check relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean beeped() {
        for (MediaPlayer player : players)
            if (player.isPlaying()) return true;
        return false;
    }

    @Test
    public void qrCodeFrameOpensDetailsWithFormatAndTextAndBeeps() throws Exception {
        start(R.string.qr_code);
        assertEquals("QR Code", ((Toolbar) activity.findViewById(R.id.toolbarQR)).getTitle());
        // No flash feature is declared in this test, so the toggle stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.toogleFlashFAB).getVisibility());

        Intent details = show(BarcodeFormat.QR_CODE, "hello scanner");
        assertEquals(QRBarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("QR_CODE", details.getStringExtra(AppConstants.scanCodeTypeKey));
        assertEquals("hello scanner", details.getStringExtra(AppConstants.scanResultKey));
        assertTrue(beeped());
    }

    @Test
    public void barcodeModeReadsEan13WhereQrModeReportsNothing() throws Exception {
        start(R.string.qr_code);
        // QR mode does not report an EAN-13, so nothing starts and show returns null.
        assertNull(show(BarcodeFormat.EAN_13, "5901234123457"));

        // A second start in the same test replaces activity and camera, which show then uses.
        start(R.string.bar_code);
        assertEquals("Bar Code", ((Toolbar) activity.findViewById(R.id.toolbarQR)).getTitle());
        Intent details = show(BarcodeFormat.EAN_13, "5901234123457");
        assertEquals("EAN_13", details.getStringExtra(AppConstants.scanCodeTypeKey));
        assertEquals("5901234123457", details.getStringExtra(AppConstants.scanResultKey));
    }

    @Test
    public void flashToggleSwapsItsIconSoundOffStaysSilentScreenKeptOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Stored before start so the new activity sees sound off and keep-screen-on on.
        PrefsHelper.getAppPrefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConstants.enableSoundKey, false).putBoolean(AppConstants.keepScreenOnKey, true).apply();
        start(R.string.qr_code);
        assertTrue(activity.findViewById(R.id.scannerView).getKeepScreenOn());

        FloatingActionButton flash = activity.findViewById(R.id.toogleFlashFAB);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        // Each click swaps the icon; the first click shows flash off and the second flash on.
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        assertEquals("QR_CODE", show(BarcodeFormat.QR_CODE, "quiet").getStringExtra(AppConstants.scanCodeTypeKey));
        // With sound disabled, no collected player is playing even after a successful scan.
        assertFalse(beeped());
    }
}
