/*
 * Runs the crop and filter steps on JPEGs drawn by the test. image writes a dark picture holding
 * either a tilted light page with a red band or a light disc. open starts ScanActivity on it and
 * waits for the corner polygon, and scanTo taps scan and returns the intent for ResultActivity.
 * The cropped bitmap is then read from ScanUtils.Config.cachedBitmap. waitFor pumps the main
 * looper with short sleeps, because the work runs on other threads. The tests check the detected
 * corners, the rotation, the pixels each filter yields, and the saved file and path handed back to
 * ScanActivity.
 */
package com.scanlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Crop and filter jobs, through ScanActivity and ResultActivity (one sandbox: native libraries). */
@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    // A light page (400 x 560, red band across its middle) turned 4 degrees on a dark 600 x 800 image.
    private static final float[] CORNERS = {100, 120, 500, 120, 100, 680, 500, 680};

    /**
     * With page true, the page rectangle spans 100 to 500 by 120 to 680, drawn on a canvas rotated
     * 4 degrees about the centre 300,400, so its corners are CORNERS turned by that angle. With
     * page false, it is a disc of radius 200 with no four corners to find.
     */
    private static File image(boolean page) throws Exception {
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(30, 30, 30));
        Paint p = new Paint();
        p.setColor(Color.rgb(235, 235, 235));
        if (page) {
            // The rotation also applies to the red band (y 360 to 440), so the band tilts with the
            // page.
            c.rotate(4, 300, 400);
            c.drawRect(100, 120, 500, 680, p);
            p.setColor(Color.rgb(200, 40, 40));
            c.drawRect(100, 360, 500, 440, p);
        } else {
            c.drawCircle(300, 400, 200, p);
        }
        // Files are named by kind in the external storage root, so both kinds can exist side by
        // side.
        File f = new File(Environment.getExternalStorageDirectory(), page ? "page.jpg" : "round.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /**
     * Tries up to 300 times, each time advancing the main looper clock 100 ms and sleeping 10 ms
     * so worker threads progress. The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable; otherwise the cast throws.
     */
    private static Bitmap shown(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    private static ActivityController<ScanActivity> open(File image) throws Exception {
        Intent intent = new Intent().putExtra(ScanUtils.Config.SOURCE_PATH_KEY, image.getPath());
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        View polygon = controller.get().findViewById(R.id.polygonView);
        // open treats the polygon turning visible as the end of corner detection.
        waitFor(() -> polygon.getVisibility() == View.VISIBLE);
        return controller;
    }

    private static Intent scanTo(ScanActivity scan) throws Exception {
        scan.findViewById(R.id.scanButton).performClick();
        // peek leaves the started intent in place for the get on the next line.
        waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Light means every channel is above 180: the 235 grey page passes, while the 30 background
     * and the 200,40,40 band fail.
     */
    private static boolean light(int c) {
        return Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) > 180;
    }

    /**
     * Pausing, stopping and idling lets a result posted while away arrive before restart and
     * resume.
     */
    private static void leaveAndReturn(ActivityController<?> controller) {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
    }

    @Test
    public void cropFindsTheCornersRotatesAndWarpsThePage() throws Exception {
        ActivityController<ScanActivity> controller = open(image(true));
        ScanActivity scan = controller.get();
        Bitmap preview = shown(scan, R.id.sourceImageView);
        // The preview is scaled from the 600-pixel-wide source; for example, a 300-wide preview
        // gives 0.5.
        float scale = preview.getWidth() / 600f;
        Matrix m = new Matrix();
        m.setRotate(4, 300, 400);
        // Applies the same rotation image drew with, then the preview scale, so truth holds the
        // expected corners in preview coordinates; each must match within 3 pixels.
        m.postScale(scale, scale);
        float[] truth = CORNERS.clone();
        m.mapPoints(truth);
        Map<Integer, PointF> points = ((PolygonView) scan.findViewById(R.id.polygonView)).getPoints();
        // Points are keyed 0 to 3 in CORNERS order: top-left, top-right, bottom-left,
        // bottom-right.
        for (int i = 0; i < 4; i++) {
            assertEquals(truth[2 * i], points.get(i).x, 3);
            assertEquals(truth[2 * i + 1], points.get(i).y, 3);
        }

        View right = scan.findViewById(R.id.rotateClkImageView);
        right.performClick();
        // The rotate button being enabled again marks the end of the rotation; a quarter turn of
        // the portrait preview leaves it wider than tall.
        waitFor(right::isEnabled);
        assertTrue(shown(scan, R.id.sourceImageView).getWidth() > shown(scan, R.id.sourceImageView).getHeight());
        View left = scan.findViewById(R.id.rotateAntiClkImageView);
        left.performClick();
        waitFor(left::isEnabled);
        assertTrue(shown(scan, R.id.sourceImageView).getWidth() < shown(scan, R.id.sourceImageView).getHeight());

        // Leaving the screen while a rotation or a scan runs: on return the rotated page shows,
        // and both buttons work again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With tasks run inline, the rotation's background work is already done before the screen
        // is left, so only its posted result waits across the pause.
        right.performClick();
        leaveAndReturn(controller);
        assertTrue(right.isEnabled());
        assertTrue(shown(scan, R.id.sourceImageView).getWidth() > shown(scan, R.id.sourceImageView).getHeight());
        scan.findViewById(R.id.scanButton).performClick();
        leaveAndReturn(controller);
        // A scan that finishes while the screen is away must not leave the progress bar showing.
        assertEquals(View.GONE, scan.findViewById(R.id.progressBar).getVisibility());
        left.performClick();
        // Turns the page back to portrait; idling delivers the result before the scan.
        shadowOf(Looper.getMainLooper()).idle();

        // The crop uses the detected corners, so the bitmap's aspect must be the page's 400:560,
        // about 0.714, within 0.03.
        scanTo(scan);
        Bitmap page = ScanUtils.Config.cachedBitmap;
        assertEquals(400 / 560f, page.getWidth() / (float) page.getHeight(), 0.03);
        int w = page.getWidth(), h = page.getHeight();
        // The points near the four corners and at 20% height lie on the page but off the band,
        // which runs from about 43% to 57% of the height; so all must be light.
        for (float[] at : new float[][]{{.05f, .05f}, {.95f, .05f}, {.05f, .95f}, {.95f, .95f}, {.5f, .2f}})
            assertTrue(Arrays.toString(at), light(page.getPixel((int) (at[0] * w), (int) (at[1] * h))));
        int band = page.getPixel(w / 2, h / 2);
        // Red above 150 and green below 100 picks out the 200,40,40 band after warping and JPEG.
        assertTrue(Color.red(band) > 150 && Color.green(band) < 100);
    }

    @Test
    public void imageWithoutAPageCropsTheWholeImageAndHandlesFollowADrag() throws Exception {
        ScanActivity scan = open(image(false)).get();
        Bitmap preview = shown(scan, R.id.sourceImageView);
        Map<Integer, PointF> points = ((PolygonView) scan.findViewById(R.id.polygonView)).getPoints();
        // With no page found, the corners take the preview's full bounds, 0,0 and width,height.
        assertEquals(new PointF(0, 0), points.get(0));
        assertEquals(new PointF(preview.getWidth(), preview.getHeight()), points.get(3));
        // The whole-image crop reaches the result screen as a live bitmap that the enhance filter reads.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, scanTo(scan)).setup().get();
        waitFor(() -> result.findViewById(R.id.layerLayout).getVisibility() == View.GONE
                && result.findViewById(R.id.progressScan).getVisibility() == View.GONE);
        assertFalse(shown(result, R.id.scannedImage).isRecycled());
        View topLeft = ((PolygonView) scan.findViewById(R.id.polygonView)).getChildAt(0);
        // A touch at 5,5 then a move to 25,35 shifts the finger by 20,30; the corner began at 0,0,
        // so it ends at 20,30.
        topLeft.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 25, 35, 0));
        assertEquals(new PointF(20, 30), ((PolygonView) scan.findViewById(R.id.polygonView)).getPoints().get(0));
    }

    /**
     * Copies every pixel, row by row, as ARGB ints, for whole-image comparisons.
     */
    private static int[] px(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /**
     * Filters run while the progress bar shows; its hiding marks the filter as applied.
     */
    private static void apply(ResultActivity result, int id) throws Exception {
        result.findViewById(id).performClick();
        waitFor(() -> result.findViewById(R.id.progressScan).getVisibility() == View.GONE);
    }

    /**
     * Sums the absolute discrete Laplacian of the green channel over interior pixels. A flat area
     * adds 0; a pixel of 100 among four neighbours of 90 adds |400-360| = 40.
     */
    private static long edges(Bitmap b) {
        long sum = 0;
        int w = b.getWidth(), h = b.getHeight();
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++)
                sum += Math.abs(4 * Color.green(b.getPixel(x, y)) - Color.green(b.getPixel(x - 1, y))
                        - Color.green(b.getPixel(x + 1, y)) - Color.green(b.getPixel(x, y - 1)) - Color.green(b.getPixel(x, y + 1)));
        return sum;
    }

    @Test
    public void resultFiltersRotateAndDoneHandsThePathBack() throws Exception {
        ScanActivity scan = open(image(true)).get();
        Intent toResult = scanTo(scan);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, toResult).setup().get();
        Bitmap original = ScanUtils.Config.cachedBitmap;
        // o keeps the crop's pixels for the per-pixel checks below.
        int[] o = px(original);
        waitFor(() -> result.findViewById(R.id.layerLayout).getVisibility() == View.GONE
                && result.findViewById(R.id.progressScan).getVisibility() == View.GONE);
        // The screen first shows an enhanced image: same width as the crop, different pixels.
        Bitmap enhanced = shown(result, R.id.scannedImage);
        assertEquals(original.getWidth(), enhanced.getWidth());
        assertTrue(!Arrays.equals(o, px(enhanced)));

        apply(result, R.id.grayLayout);
        for (int c : px(shown(result, R.id.scannedImage)))
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        for (int id : new int[]{R.id.bwLayout, R.id.bwPlusLayout}) {
            apply(result, id);
            for (int c : px(shown(result, R.id.scannedImage)))
                assertTrue(c == Color.BLACK || c == Color.WHITE);
        }
        // Negative needs no wait and flips the RGB bits of the crop: XOR with 0xFFFFFF keeps
        // alpha, so 0xFF1E1E1E becomes 0xFFE1E1E1.
        result.findViewById(R.id.negativeLayout).performClick();
        int[] n = px(shown(result, R.id.scannedImage));
        for (int i = 0; i < o.length; i++)
            assertEquals(o[i] ^ 0xFFFFFF, n[i]);
        // Negative tapped while a filter runs: the image shown is the one whose label is highlighted.
        List<Runnable> pending = new ArrayList<>();
        // Queued instead of run, so gray's task is still pending when negative is tapped; running
        // both and then idling settles which image wins.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        result.findViewById(R.id.grayLayout).performClick();
        result.findViewById(R.id.negativeLayout).performClick();
        pending.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Whichever image ends up shown, the negative label's highlight must agree with it:
        // negative pixels go with a non-black label.
        assertEquals(Arrays.equals(n, px(shown(result, R.id.scannedImage))),
                ((TextView) result.findViewById(R.id.negativeTextView)).getCurrentTextColor() != Color.BLACK);
        apply(result, R.id.photoLayout);
        int[] photo = px(shown(result, R.id.scannedImage));
        // Samples every 97th pixel's blue, green and red channels (shifts 0, 8, 16). Each must
        // equal 1.9*v-80 clamped to 0..255 within 1; for example, 100 maps to 110 and 30 maps to
        // 0.
        for (int i = 0; i < o.length; i += 97)
            for (int shift = 0; shift <= 16; shift += 8)
                assertEquals(Math.max(0, Math.min(255, 1.9 * (o[i] >> shift & 0xFF) - 80)), photo[i] >> shift & 0xFF, 1);
        // The crop's centre lies on the red band, and both magic-colour filters must widen its
        // red-minus-green gap.
        int band = original.getPixel(original.getWidth() / 2, original.getHeight() / 2);
        for (int id : new int[]{R.id.magicColorLayout, R.id.magicSecColorLayout}) {
            apply(result, id);
            int c = shown(result, R.id.scannedImage).getPixel(original.getWidth() / 2, original.getHeight() / 2);
            assertTrue(Color.red(c) - Color.green(c) > Color.red(band) - Color.green(band));
        }
        apply(result, R.id.sharpenLayout);
        // Sharpening must raise the edge sum above the crop's.
        assertTrue(edges(shown(result, R.id.scannedImage)) > edges(original));
        result.findViewById(R.id.originalLayout).performClick();
        // The original button shows the very same Bitmap object as the crop.
        assertSame(original, shown(result, R.id.scannedImage));

        result.findViewById(R.id.rotateClockImageView).performClick();
        // The done button being enabled again marks the end of the turn; the turned width must
        // equal the crop's height.
        waitFor(() -> result.findViewById(R.id.doneButton).isEnabled());
        Bitmap turned = shown(result, R.id.scannedImage);
        assertEquals(original.getHeight(), turned.getWidth());
        // After a clockwise turn, the band that ran across the middle runs down the centre, so a
        // fifth of the way down still lies on it.
        int red = turned.getPixel(turned.getWidth() / 2, turned.getHeight() / 5);
        assertTrue(Color.red(red) > 150 && Color.green(red) < 100);

        // The field is set to 40, yet the saved bytes must equal a quality-80 encode; the field is
        // static, so it goes back to 80 at the end.
        ScanActivity.compressQuality = 40;
        File root = new File(Environment.getExternalStorageDirectory(), "RapidScanner");
        // The output folder is created first; the path must be that folder, then Scanned_, digits
        // and .jpg.
        root.mkdirs();
        result.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        Intent saved = shadowOf(result).getResultIntent();
        String path = saved.getStringExtra(ScanUtils.Config.RESULT_PATH_KEY);
        assertTrue(path, path.matches(java.util.regex.Pattern.quote(root + "/Scanned_") + "\\d+\\.jpg"));
        ByteArrayOutputStream q80 = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, 80, q80);
        assertTrue(Arrays.equals(q80.toByteArray(), Files.readAllBytes(new File(path).toPath())));
        ScanActivity.compressQuality = 80;

        // Feeding the saved result back must make ScanActivity finish and pass the same path on.
        shadowOf(scan).receiveResult(toResult, Activity.RESULT_OK, saved);
        assertTrue(scan.isFinishing());
        assertEquals(path, shadowOf(scan).getResultIntent().getStringExtra(ScanUtils.Config.RESULT_PATH_KEY));
    }
}
