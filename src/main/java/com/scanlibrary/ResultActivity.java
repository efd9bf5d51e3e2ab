/*
 * Shows a scanned page taken from a shared static cache, lets the user choose one of several image
 * filters or rotate the page, and saves the chosen image as a JPEG whose path is handed back to
 * the caller. Two bitmaps are kept: originalBitmap is the source that every filter reads, and
 * processedBitmap is the current result that is shown and saved. Most filters run in FilterTask
 * and rotation runs in RotateTask; both set the shared busy flag, and the filter, negative,
 * Original and rotate handlers check it, so one image change runs at a time. After the entry
 * animations finish, the code clicks the enhance option itself, so the OpenCV pass is applied
 * without user input. onStop cancels both tasks, and their cancel callbacks clear busy and restore
 * the preview.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.scanlibrary.media.BitmapUtils;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.filter.FilterPresets;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Result screen: displays the scanned bitmap with a selectable filter,
 * rotation controls, and a "Done" (save) action.
 */
public class ResultActivity extends Activity {

    // ── Views ─────────────────────────────────────────────────────────────────
    private ImageView scannedImageView;
    /**
     * Disabled on tap and while a rotation runs; a failed save re-enables it, and so does the end
     * or cancel of a rotation.
     */
    private ImageView doneImageView;
    private ProgressBar progressBar;

    // Filter-preview image views
    private ImageView originalImageView;
    /**
     * Filter option icons. Each selection handler sets the chosen icon to its blue drawable and
     * resets every other icon to its normal drawable, so exactly one option looks selected.
     */
    private ImageView magicColorImageView;
    private ImageView magicSecondColorImageView;
    private ImageView grayImageView;
    private ImageView bwImageView;
    private ImageView nwImageView;          // negative
    private ImageView sharpImageView;
    private ImageView bWPlusImageView;
    private ImageView enhanceImageView;
    private ImageView photoImageView;

    // Filter-preview labels
    private TextView originalTextView;
    /**
     * Labels that follow the icons: the selected option's label turns #FF007AE4 and all the others
     * turn black.
     */
    private TextView magicColorTextView;
    private TextView magicSecColorTextView;
    private TextView bwTextView;
    private TextView bwPlusTextView;
    private TextView grayTextView;
    private TextView enhanceTextView;
    private TextView sharpTextView;
    private TextView photoTextView;
    private TextView negativeTextView;

    // Filter-preview containers (for click handling)
    private LinearLayout originalLayout;
    /**
     * Tapping a container selects its filter. enhanceLayout is also clicked from code when the
     * layer panel animation ends.
     */
    private LinearLayout magicColorLayout;
    private LinearLayout magicSecColorLayout;
    private LinearLayout grayLayout;
    private LinearLayout bwLayout;
    private LinearLayout enhanceLayout;
    private LinearLayout bwPlusLayout;
    private LinearLayout photoLayout;
    private LinearLayout sharpenLayout;

    // ── Image state ───────────────────────────────────────────────────────────
    private Bitmap originalBitmap;   // The unfiltered source
    /**
     * Null until a filter or Original has run, so the save, gray and rotate paths fall back to
     * originalBitmap. Original makes it the same object as originalBitmap, and each filter
     * rebuilds it from originalBitmap, never from the previous result.
     */
    private Bitmap processedBitmap;  // The current filtered result

    // ── Async tasks ───────────────────────────────────────────────────────────
    private FilterTask filterTask;
    private RotateTask rotateTask;
    /**
     * busy is set in each task's onPreExecute and cleared in onPostExecute or onCancelled. The
     * rotate, Original, negative and task-based filter handlers do nothing while it is true. The
     * back and Done handlers do not check it.
     */
    private boolean busy = false;

    // ── Layer animation and rotation controls ─────────────────────────────────
    private LinearLayout layerLayout;
    /**
     * These buttons are disabled from the tap until the rotation's onPostExecute or onCancelled
     * re-enables them.
     */
    private ImageView rotateAntiClockImageView;
    private ImageView rotateClockImageView;

    // ─────────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_layout);
        // Every findViewById in initViews resolves against result_layout, so it has to run after
        // setContentView.
        initViews();
    }

    /**
     * Leaving the screen cancels any running task. cancel(true) interrupts the worker thread, and
     * the task then delivers onCancelled instead of onPostExecute, which clears busy and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A task that has already finished ignores cancel, so it is enough to check for null here.
        if (filterTask != null) filterTask.cancel(true);
        if (rotateTask != null) rotateTask.cancel(true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  View initialisation
    // ─────────────────────────────────────────────────────────────────────────

    private void initViews() {
        // Image views
        scannedImageView        = findViewById(R.id.scannedImage);
        // Lookups are grouped by kind. Listeners are attached only after the containers they use
        // have been found.
        originalImageView       = findViewById(R.id.original);
        magicColorImageView     = findViewById(R.id.magicColor);
        magicSecondColorImageView = findViewById(R.id.magicSecondColor);
        grayImageView           = findViewById(R.id.grayMode);
        bwImageView             = findViewById(R.id.BWMode);
        bWPlusImageView         = findViewById(R.id.bWPlusMode);
        nwImageView             = findViewById(R.id.nwMode);
        sharpImageView          = findViewById(R.id.sharpImageView);
        enhanceImageView        = findViewById(R.id.enhanceImageView);
        photoImageView          = findViewById(R.id.photoImageView);

        // Text labels
        originalTextView        = findViewById(R.id.originalTextView);
        magicColorTextView      = findViewById(R.id.magicColorTextView);
        magicSecColorTextView   = findViewById(R.id.magicSecColorTextView);
        grayTextView            = findViewById(R.id.grayTextView);
        bwTextView              = findViewById(R.id.bwTextView);
        bwPlusTextView          = findViewById(R.id.bwPlusTextView);
        enhanceTextView         = findViewById(R.id.enhanceTextView);
        sharpTextView           = findViewById(R.id.sharpTextView);
        photoTextView           = findViewById(R.id.photoTextView);
        negativeTextView        = findViewById(R.id.negativeTextView);

        // Progress / layers
        progressBar             = findViewById(R.id.progressScan);
        layerLayout             = findViewById(R.id.layerLayout);
        rotateAntiClockImageView = findViewById(R.id.rotateAntiClockImageView);
        rotateClockImageView    = findViewById(R.id.rotateClockImageView);

        final ImageView typeOneImageView   = findViewById(R.id.typeOneImageView);
        final ImageView typeTwoImageView   = findViewById(R.id.typeTwoImageView);
        final ImageView typeThreeImageView = findViewById(R.id.typeThreeImageView);
        final ImageView typeFourImageView  = findViewById(R.id.typeFourImageView);
        final ImageView typeFiveImageView  = findViewById(R.id.typeFiveImageView);

        // Filter containers
        originalLayout      = findViewById(R.id.originalLayout);
        magicColorLayout    = findViewById(R.id.magicColorLayout);
        magicSecColorLayout = findViewById(R.id.magicSecColorLayout);
        grayLayout          = findViewById(R.id.grayLayout);
        bwLayout            = findViewById(R.id.bwLayout);
        enhanceLayout       = findViewById(R.id.enhanceLayout);
        bwPlusLayout        = findViewById(R.id.bwPlusLayout);
        photoLayout         = findViewById(R.id.photoLayout);
        sharpenLayout       = findViewById(R.id.sharpenLayout);

        // Attach click listeners to filter containers
        originalLayout.setOnClickListener(new OriginalClickListener());
        // Four options use named listener classes and the rest use inline listeners, but each
        // follows the same pattern: check busy, start the task, then update the highlight.
        magicColorLayout.setOnClickListener(new MagicColorClickListener());
        grayLayout.setOnClickListener(new GrayModeClickListener());
        bwLayout.setOnClickListener(new BwModeClickListener());

        // ── Animate the scanned image in ──────────────────────────────────
        ScaleAnimation zoom = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        // The image grows from zero to full size around its centre over 700 ms. fillAfter keeps
        // the final full-size frame once the animation ends.
        zoom.setDuration(700);
        zoom.setFillAfter(true);
        scannedImageView.startAnimation(zoom);

        // Load the cached source bitmap
        originalBitmap = getSourceBitmap();
        // The source comes from a static cache that another screen fills. If it is null, each task
        // filter reports failure with a toast, and the negative filter fails into its catch
        // branch.
        setPreviewBitmap(originalBitmap);

        // Done button
        doneImageView = findViewById(R.id.doneButton);

        // ── Layer panel slide-out ──────────────────────────────────────────
        TranslateAnimation makeVisible = new TranslateAnimation(0, 0, 0, ScanUtils.Config.screenHeight());
        // The layer panel slides down by one screen height. The 700 ms start offset equals the
        // zoom duration, so the slide starts as the zoom ends and finishes about 1.7 s after the
        // views are set up.
        makeVisible.setStartOffset(700);
        makeVisible.setDuration(1000);
        makeVisible.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            // When the slide ends, the panel is removed from layout and the enhance option is
            // clicked in code. This starts FilterTask code 9, unless busy is already set by a
            // running rotation, in which case the click does nothing.
            @Override public void onAnimationEnd(Animation animation) {
                layerLayout.setVisibility(View.GONE);
                enhanceLayout.performClick();
            }
        });
        layerLayout.startAnimation(makeVisible);

        // The Done listener does not check busy, so a tap during a running filter saves whatever
        // processedBitmap holds at that moment.
        doneImageView.setOnClickListener(new SaveClickListener());

        // ── Rotation buttons ──────────────────────────────────────────────
        rotateAntiClockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rotation starts only when no task is marked busy. Because of that check, the
                // cancel below only reaches a task that has already finished.
                if (!busy) {
                    // All three buttons stay disabled until the rotation ends or is cancelled,
                    // which prevents a second rotation or a save of a half-rotated pair of
                    // bitmaps.
                    findViewById(R.id.rotateAntiClockImageView).setEnabled(false);
                    findViewById(R.id.rotateClockImageView).setEnabled(false);
                    findViewById(R.id.doneButton).setEnabled(false);
                    if (rotateTask != null) rotateTask.cancel(true);
                    // -90 degrees for the anti-clockwise button. The same angle is applied to both
                    // bitmaps.
                    rotateTask = new RotateTask(-90);
                    rotateTask.execute();
                }
            }
        });

        rotateClockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the anti-clockwise button, but with +90 degrees.
                if (!busy) {
                    findViewById(R.id.rotateAntiClockImageView).setEnabled(false);
                    findViewById(R.id.rotateClockImageView).setEnabled(false);
                    findViewById(R.id.doneButton).setEnabled(false);
                    if (rotateTask != null) rotateTask.cancel(true);
                    rotateTask = new RotateTask(90);
                    rotateTask.execute();
                }
            }
        });

        // ── Back button ───────────────────────────────────────────────────
        findViewById(R.id.resultBackImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not check busy. A running task continues until onStop cancels it.
                onBackPressed();
            }
        });

        // ── Negative filter (direct pixel op, no upstream filter) ──────────
        findViewById(R.id.negativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other filters it waits for a running task, which would otherwise
                // replace the negative afterwards.
                if (busy) return;
                try {
                    // The negative filter runs synchronously on the UI thread and does not go
                    // through FilterTask. It always inverts the unfiltered source, not the
                    // current result.
                    processedBitmap = invertColors(originalBitmap);
                    scannedImageView.setImageBitmap(processedBitmap);
                    // Every other option is reset to its normal icon and black label.
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    // Only the negative option is highlighted. Its selected drawable is
                    // ic_negative_blue, while the other handlers reset it to ic_negative_org.
                    nwImageView.setImageResource(R.drawable.ic_negative_blue);
                    negativeTextView.setTextColor(Color.parseColor("#FF007AE4"));
                } catch (Exception e) {
                    // Exceptions thrown by invertColors, such as a null source, end up here. The
                    // preview and highlight stay as they were before the tap only if the exception
                    // came before the first assignment.
                    Toast.makeText(ResultActivity.this, R.string.some_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ── Second magic color filter ──────────────────────────────────────
        magicSecColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    // Once busy is false, any earlier filter task has already finished, so this
                    // cancel has no effect on it.
                    if (filterTask != null) filterTask.cancel(true);
                    // Code 3 runs magicColor with the KINAKAR_MADYA preset on the source bitmap.
                    filterTask = new FilterTask(3);
                    filterTask.execute();
                    // The highlight changes right away, while the filtered image appears only when
                    // the task posts back.
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto_blue);
                    magicSecColorTextView.setTextColor(Color.parseColor("#FF007AE4"));
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    nwImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        });

        // ── Enhance (OpenCV filter) ───────────────────────────────────────
        enhanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    if (filterTask != null) filterTask.cancel(true);
                    // Code 9 is the two-pass OpenCV filter in applyOpenCvFilter. This is the same
                    // path that the automatic click at the end of the panel animation takes.
                    filterTask = new FilterTask(9);
                    filterTask.execute();
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_activated);
                    enhanceTextView.setTextColor(Color.parseColor("#FF007AE4"));
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    nwImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        });

        // ── B&W Plus ───────────────────────────────────────────────────────
        bwPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    if (filterTask != null) filterTask.cancel(true);
                    // Code 5 runs blackAndWhite with the KINAKAR_MADYA preset, while the plain B&W
                    // option uses KINAKARO_PHELE.
                    filterTask = new FilterTask(5);
                    filterTask.execute();
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white_blue);
                    bwPlusTextView.setTextColor(Color.parseColor("#FF007AE4"));
                    nwImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        });

        // ── Photo Mode ─────────────────────────────────────────────────────
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    if (filterTask != null) filterTask.cancel(true);
                    // Code 6 uses ScanActivity.getMagicColorBitmap instead of a FilterPresets
                    // call.
                    filterTask = new FilterTask(6);
                    filterTask.execute();
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    nwImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo_blue);
                    photoTextView.setTextColor(Color.parseColor("#FF007AE4"));
                    sharpImageView.setImageResource(R.drawable.ic_sharp);
                    sharpTextView.setTextColor(Color.BLACK);
                }
            }
        });

        // ── Sharpen ────────────────────────────────────────────────────────
        sharpenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    if (filterTask != null) filterTask.cancel(true);
                    // Code 7 sharpens with a strength argument of 2f.
                    filterTask = new FilterTask(7);
                    filterTask.execute();
                    originalImageView.setImageResource(R.drawable.ic_original);
                    originalTextView.setTextColor(Color.BLACK);
                    magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                    magicColorTextView.setTextColor(Color.BLACK);
                    grayImageView.setImageResource(R.drawable.ic_gray);
                    grayTextView.setTextColor(Color.BLACK);
                    bwImageView.setImageResource(R.drawable.ic_black_white);
                    bwTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    nwImageView.setImageResource(R.drawable.ic_negative_org);
                    negativeTextView.setTextColor(Color.BLACK);
                    magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                    magicSecColorTextView.setTextColor(Color.BLACK);
                    bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                    bwPlusTextView.setTextColor(Color.BLACK);
                    enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                    enhanceTextView.setTextColor(Color.BLACK);
                    photoImageView.setImageResource(R.drawable.ic_photo);
                    photoTextView.setTextColor(Color.BLACK);
                    sharpImageView.setImageResource(R.drawable.ic_sharp_blue);
                    sharpTextView.setTextColor(Color.parseColor("#FF007AE4"));
                }
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Negative (pixel inversion)
    // ─────────────────────────────────────────────────────────────────────────

    /** Inverts the RGB channels of every pixel in the bitmap. */
    public Bitmap invertColors(Bitmap src) {
        // The source is copied into a mutable ARGB_8888 bitmap, so originalBitmap is left
        // untouched and can still feed later filters. A null src throws here.
        Bitmap mutable = src.copy(Bitmap.Config.ARGB_8888, /*isMutable=*/true);
        int w = mutable.getWidth();
        int h = mutable.getHeight();
        // The array holds one int per pixel. For example, a 1000 x 1500 page needs 1,500,000 ints,
        // about 6 MB, on top of the copy.
        int[] pixels = new int[w * h];
        // A stride of w reads the rows back to back with no padding, so index i maps to row i / w
        // and column i % w.
        mutable.getPixels(pixels, 0, w, 0, 0, w, h);
        // The XOR mask leaves the top alpha byte untouched. For example, 0xFF102030 becomes
        // 0xFFEFDFCF: each colour byte becomes 255 minus its value, and opacity is kept.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] ^= 0x00FFFFFF; // XOR flips all bits of the RGB channels
        }
        // The inverted pixels are written back into the copy, not into src.
        mutable.setPixels(pixels, 0, w, 0, 0, w, h);
        return mutable;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns the cached bitmap used as the starting point for filters.
     */
    private Bitmap getSourceBitmap() {
        // This reads the static cache directly with no copy. A successful save sets the cache to
        // null, so a new instance created after that would start with a null source.
        return ScanUtils.Config.cachedBitmap;
    }

    /**
     * Runs the two OpenCV filter passes on {@code source} and returns the result as a new bitmap.
     */
    private Bitmap applyOpenCvFilter(Bitmap source) {
        // The Mat is sized width by height from the bitmap. CV_8UC4 gives four 8-bit channels to
        // match the ARGB_8888 pixels that bitmapToMat writes.
        Size sz   = new Size(source.getWidth(), source.getHeight());
        Mat  in   = new Mat(sz, CvType.CV_8UC4);
        Utils.bitmapToMat(source, in);
        // The filters run in order: filterMat first, with the argument 1.0, and then enhanceMat on
        // its result.
        Mat softened = OpenCvFilters.filterMat(in, 1.0);
        // The input Mat's native memory is released as soon as the first pass has produced its
        // result.
        in.release();
        Mat out = OpenCvFilters.enhanceMat(softened);
        // The output bitmap takes its dimensions from the result Mat, not from the source, so it
        // always matches what matToBitmap writes.
        Bitmap bmp = Bitmap.createBitmap((int)out.size().width,
                (int)out.size().height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out, bmp);
        // The native memory of the result is freed once its pixels have been copied into the Java
        // bitmap.
        out.release();
        return bmp;
    }

    /**
     * This replaces only the large preview image. The option highlights are handled separately by
     * each handler.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        scannedImageView.setImageBitmap(bitmap);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Listener classes
    // ─────────────────────────────────────────────────────────────────────────

    /** OriginalClickListener — shows unfiltered source. */
    private class OriginalClickListener implements View.OnClickListener {
        /**
         * Original is applied on the UI thread with no task and no filtering. It only points
         * processedBitmap back at the source.
         */
        @Override
        public void onClick(View v) {
            if (!busy) {
                // Both fields now refer to the same object, so saving writes the unfiltered,
                // possibly rotated, source.
                processedBitmap = originalBitmap;
                setPreviewBitmap(processedBitmap);
                originalImageView.setImageResource(R.drawable.ic_original_blue);
                originalTextView.setTextColor(Color.parseColor("#FF007AE4"));
                magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                magicColorTextView.setTextColor(Color.BLACK);
                grayImageView.setImageResource(R.drawable.ic_gray);
                grayTextView.setTextColor(Color.BLACK);
                bwImageView.setImageResource(R.drawable.ic_black_white);
                bwTextView.setTextColor(Color.BLACK);
                nwImageView.setImageResource(R.drawable.ic_negative_org);
                negativeTextView.setTextColor(Color.BLACK);
                magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                magicSecColorTextView.setTextColor(Color.BLACK);
                bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                bwPlusTextView.setTextColor(Color.BLACK);
                enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                enhanceTextView.setTextColor(Color.BLACK);
                photoImageView.setImageResource(R.drawable.ic_photo);
                photoTextView.setTextColor(Color.BLACK);
                sharpImageView.setImageResource(R.drawable.ic_sharp);
                sharpTextView.setTextColor(Color.BLACK);
            }
        }
    }

    /** MagicColorClickListener — applies the first magic color filter. */
    private class MagicColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The first magic color option checks busy and cancels the old task like the other
            // filter options.
            if (!busy) {
                if (filterTask != null) filterTask.cancel(true);
                // Code 2 runs magicColor with the KINAKARO_PHELE preset.
                filterTask = new FilterTask(2);
                filterTask.execute();
                originalImageView.setImageResource(R.drawable.ic_original);
                originalTextView.setTextColor(Color.BLACK);
                // The highlight changes immediately, so the option appears selected before its
                // result is ready.
                magicColorImageView.setImageResource(R.drawable.ic_magic_color_blue);
                magicColorTextView.setTextColor(Color.parseColor("#FF007AE4"));
                grayImageView.setImageResource(R.drawable.ic_gray);
                grayTextView.setTextColor(Color.BLACK);
                bwImageView.setImageResource(R.drawable.ic_black_white);
                bwTextView.setTextColor(Color.BLACK);
                nwImageView.setImageResource(R.drawable.ic_negative_org);
                negativeTextView.setTextColor(Color.BLACK);
                magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                magicSecColorTextView.setTextColor(Color.BLACK);
                bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                bwPlusTextView.setTextColor(Color.BLACK);
                enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                enhanceTextView.setTextColor(Color.BLACK);
                photoImageView.setImageResource(R.drawable.ic_photo);
                photoTextView.setTextColor(Color.BLACK);
                sharpImageView.setImageResource(R.drawable.ic_sharp);
                sharpTextView.setTextColor(Color.BLACK);
            }
        }
    }

    /** GrayModeClickListener — applies the gray filter. */
    private class GrayModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!busy) {
                // The gray option follows the same busy check and cancel-then-start steps.
                if (filterTask != null) filterTask.cancel(true);
                // Code 8 runs FilterPresets.gray on the source bitmap.
                filterTask = new FilterTask(8);
                filterTask.execute();
                // The preview is set to the current image straight away (the source while no
                // filter has been chosen). The gray result replaces it when the task posts back.
                scannedImageView.setImageBitmap(processedBitmap != null ? processedBitmap : originalBitmap);
                originalImageView.setImageResource(R.drawable.ic_original);
                originalTextView.setTextColor(Color.BLACK);
                magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                magicColorTextView.setTextColor(Color.BLACK);
                grayImageView.setImageResource(R.drawable.ic_gray_blue);
                grayTextView.setTextColor(Color.parseColor("#FF007AE4"));
                bwImageView.setImageResource(R.drawable.ic_black_white);
                bwTextView.setTextColor(Color.BLACK);
                nwImageView.setImageResource(R.drawable.ic_negative_org);
                negativeTextView.setTextColor(Color.BLACK);
                magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                magicSecColorTextView.setTextColor(Color.BLACK);
                bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                bwPlusTextView.setTextColor(Color.BLACK);
                enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                enhanceTextView.setTextColor(Color.BLACK);
                photoImageView.setImageResource(R.drawable.ic_photo);
                photoTextView.setTextColor(Color.BLACK);
                sharpImageView.setImageResource(R.drawable.ic_sharp);
                sharpTextView.setTextColor(Color.BLACK);
            }
        }
    }

    /** BwModeClickListener — applies the black & white filter. */
    private class BwModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The B&W option is gated by busy like the others.
            if (!busy) {
                if (filterTask != null) filterTask.cancel(true);
                // Code 4 runs blackAndWhite with the KINAKARO_PHELE preset.
                filterTask = new FilterTask(4);
                filterTask.execute();
                originalImageView.setImageResource(R.drawable.ic_original);
                originalTextView.setTextColor(Color.BLACK);
                magicColorImageView.setImageResource(R.drawable.ic_magic_color);
                magicColorTextView.setTextColor(Color.BLACK);
                grayImageView.setImageResource(R.drawable.ic_gray);
                grayTextView.setTextColor(Color.BLACK);
                bwImageView.setImageResource(R.drawable.ic_black_white_blue);
                bwTextView.setTextColor(Color.parseColor("#FF007AE4"));
                nwImageView.setImageResource(R.drawable.ic_negative_org);
                negativeTextView.setTextColor(Color.BLACK);
                magicSecondColorImageView.setImageResource(R.drawable.ic_auto);
                magicSecColorTextView.setTextColor(Color.BLACK);
                bWPlusImageView.setImageResource(R.drawable.ic_black_white);
                bwPlusTextView.setTextColor(Color.BLACK);
                enhanceImageView.setImageResource(R.drawable.ic_en_normal);
                enhanceTextView.setTextColor(Color.BLACK);
                photoImageView.setImageResource(R.drawable.ic_photo);
                photoTextView.setTextColor(Color.BLACK);
                sharpImageView.setImageResource(R.drawable.ic_sharp);
                sharpTextView.setTextColor(Color.BLACK);
            }
        }
    }

    /** SaveClickListener — save the processed bitmap to disk and return. */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The button is disabled first to block repeated taps. Only the failure branch enables
            // it again, because success finishes the activity.
            doneImageView.setEnabled(false);
            // Prefer whatever is currently displayed (processed > original)
            Bitmap toSave = processedBitmap != null ? processedBitmap : originalBitmap;
            // The file name comes from the current time in milliseconds, so each save creates a
            // new file, for example Scanned_<millis>.jpg inside RapidScanner. FileOutputStream
            // does not create that folder, so a missing folder sends control to the catch branch.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/RapidScanner/Scanned_" + System.currentTimeMillis() + ".jpg";

            // The quality mapping works like this: compressQuality 40 gives JPEG quality 80, 50
            // gives 90, and any other value, such as 60 or 0, gives 100.
            try {
                // JPEG quality depends on ScanActivity.compressQuality
                int quality = (ScanActivity.compressQuality == 40) ? 80
                        : (ScanActivity.compressQuality == 50) ? 90 : 100;

                // If toSave is null, compress throws inside the inner try. The stream is still
                // closed, and the outer catch then shows the toast.
                FileOutputStream fos = new FileOutputStream(path);
                // The inner finally closes the stream even when compress or flush fails. The
                // exception still reaches the outer catch.
                try {
                    toSave.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // The caller receives the saved file's path under RESULT_PATH_KEY, together with
                // RESULT_OK.
                Intent data = new Intent();
                data.putExtra(ScanUtils.Config.RESULT_PATH_KEY, path);
                setResult(RESULT_OK, data);

                // The media scan is started only after the stream is closed, so the scanner sees a
                // complete file.
                File file = new File(path);
                ScanUtils.Config.scanMediaFile(ResultActivity.this, file);
                // The cache is cleared only on the success path. A failed save keeps it, and the
                // screen stays open for another try.
                ScanUtils.Config.cachedBitmap = null; // free the large bitmap
                finish();
            } catch (Exception e) {
                // On failure the screen stays open with its current image, and Done becomes
                // tappable again so the save can be retried.
                e.printStackTrace();
                Toast.makeText(ResultActivity.this, R.string.problem_saving, Toast.LENGTH_SHORT).show();
                doneImageView.setEnabled(true);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  AsyncTasks
    // ─────────────────────────────────────────────────────────────────────────

    /** RotateTask — rotates both {@code originalBitmap} and {@code processedBitmap}. */
    public class RotateTask extends AsyncTask<Void, Void, Void> {
        /**
         * The angle in degrees is passed unchanged to BitmapUtils.rotate for both bitmaps.
         */
        private int rotateDegrees;

        /**
         * The constructor runs on the UI thread inside the click handler, so the spinner appears
         * before execute is called. busy is not set until onPreExecute runs.
         */
        public RotateTask(int degrees) {
            rotateDegrees = degrees;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * execute calls onPreExecute synchronously on the UI thread, so busy is already true when
         * the click handler returns.
         */
        @Override
        protected void onPreExecute() { busy = true; }

        @Override
        protected Void doInBackground(Void... params) {
            // The rotated source replaces originalBitmap, so every later filter, negative or
            // Original works on the new orientation. If processedBitmap exists, it is rotated by
            // the same angle so that the preview and the saved file agree.
            originalBitmap = BitmapUtils.rotate(originalBitmap, rotateDegrees);
            if (processedBitmap != null) {
                processedBitmap = BitmapUtils.rotate(processedBitmap, rotateDegrees);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The preview shows the current result when one exists and otherwise the rotated
            // source.
            progressBar.setVisibility(View.GONE);
            if (processedBitmap == null) {
                setPreviewBitmap(originalBitmap);
            } else {
                setPreviewBitmap(processedBitmap);
            }
            // busy is cleared before the buttons are re-enabled, so a tap that arrives next can
            // start a new task.
            busy = false;
            findViewById(R.id.rotateAntiClockImageView).setEnabled(true);
            findViewById(R.id.rotateClockImageView).setEnabled(true);
            findViewById(R.id.doneButton).setEnabled(true);
        }

        // Cancelled from onStop once the bitmaps may be rotated: the same steps as onPostExecute.
        @Override
        protected void onCancelled() { super.onCancelled(); onPostExecute(null); }
    }

    /** FilterTask — applies the selected filter in a background thread. */
    public class FilterTask extends AsyncTask<Void, Void, Void> {
        /**
         * This starts out true. Only the branches that find a null source set it to false.
         */
        private boolean success = true;
        /**
         * Each handler passes a fixed code: 2 and 3 for magic color, 4 and 5 for black and white,
         * 6 for photo, 7 for sharpen, 8 for gray and 9 for enhance.
         */
        private int filterType;

        public FilterTask(int filterType) {
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            // This runs synchronously within execute on the UI thread, so the busy gate closes
            // before any other tap can be handled.
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            {
                // The branches select the filter by code, and each one reads originalBitmap and
                // writes processedBitmap. For example, code 4 with a non-null source stores
                // blackAndWhite(KINAKARO_PHELE) and keeps success true, while any code with a null
                // source sets success to false and leaves processedBitmap unchanged. Codes outside
                // 2 to 9 match no branch and also leave both fields as they were.
                if (filterType == 2) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.magicColor(ResultActivity.this, FilterPresets.Preset.KINAKARO_PHELE, originalBitmap); } } else if (filterType == 3) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.magicColor(ResultActivity.this, FilterPresets.Preset.KINAKAR_MADYA, originalBitmap); } } else if (filterType == 4) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.blackAndWhite(ResultActivity.this, FilterPresets.Preset.KINAKARO_PHELE, originalBitmap); } } else if (filterType == 5) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.blackAndWhite(ResultActivity.this, FilterPresets.Preset.KINAKAR_MADYA, originalBitmap); } } else if (filterType == 6) { if (originalBitmap == null) { success = false; } else { processedBitmap = ScanActivity.getMagicColorBitmap(originalBitmap); } } else if (filterType == 7) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.sharpen(ResultActivity.this, 2f, originalBitmap); } } else if (filterType == 8) { if (originalBitmap == null) { success = false; } else { processedBitmap = FilterPresets.gray(ResultActivity.this, originalBitmap); } } else if (filterType == 9) { if (originalBitmap == null) { success = false; } else { processedBitmap = applyOpenCvFilter(originalBitmap); } }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            // busy is cleared whether or not the screen is finishing, so the gate cannot stay
            // closed.
            busy = false;
            // When the activity is finishing, for example after a save, the spinner, toast and
            // preview updates are all skipped.
            boolean finishing = isFinishing();
             if (!success) {
                if (!finishing) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ResultActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!finishing) {
                    progressBar.setVisibility(View.GONE);
                    // This shows the result that doInBackground stored. The highlight was already
                    // updated by the handler.
                    scannedImageView.setImageBitmap(processedBitmap);
                }
            }
        }

        // Cancelled from onStop: the spinner goes, and the current image, which doInBackground may
        // already have replaced, is shown.
        @Override
        protected void onCancelled(Void aVoid) {
            // AsyncTask's default onCancelled(Result) calls the no-argument onCancelled below, so
            // busy is cleared twice, which does no harm.
            super.onCancelled(aVoid);
            busy = false;
            progressBar.setVisibility(View.GONE);
            // The preview falls back to the source when no filter result exists, for example when
            // cancelled before the first filter finished.
            setPreviewBitmap(processedBitmap != null ? processedBitmap : originalBitmap);
        }

        /**
         * This runs through the super call above. On its own it only reopens the busy gate.
         */
        @Override
        protected void onCancelled() { super.onCancelled(); busy = false; }
    }
}
