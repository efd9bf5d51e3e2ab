/*
 * Loads the image whose path arrives in the intent, shows a scaled preview with a four-corner
 * polygon found by native code, lets the user rotate it, and then has native code crop it to the
 * polygon. Loading tries Glide first, then Universal Image Loader, then Picasso; each success
 * stores a full-size copy in scannedBitmap and, after 300 ms, waits for a layout pass to draw the
 * preview and polygon. Rotation and scanning run as AsyncTasks that share scannedBitmap and the
 * rotating and scanInProgress flags with the click handlers. A scan's output goes to the result
 * screen through the static ScanUtils.Config.cachedBitmap, and the path that screen returns is
 * passed back to this activity's caller.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.scanlibrary.media.BitmapUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends Activity {

  public static int compressQuality = 80;
  private ImageView scanButton;
  private ImageView sourceImageView;
  private FrameLayout sourceFrame;
  private PolygonView polygonView;
  private ProgressBar progressBar;
  /**
   * Full-size working copy of the loaded image, owned by this activity: rotation replaces it, and
   * previews and scans read it. It stays null until a loader succeeds, and the rotate buttons show
   * a message while it is null.
   */
  private Bitmap scannedBitmap;
  private ScanTask scanTask;
  private RotateTask rotateTask;
  /**
   * Used for the request started in ScanTask.onPostExecute and checked again in onActivityResult.
   */
  private int requestCode = 7;
  private String imagePath = "";
  /**
   * Both flags are set and cleared only in onPreExecute, onPostExecute and onCancelled, which run
   * on the UI thread, so the click handlers read current values: one blocks a second scan and the
   * other a second rotation.
   */
  private boolean scanInProgress = false, rotating = false;

  static {
      // The libraries load once, when the class initializes, before any of the three native
      // methods below can be called.
      System.loadLibrary("opencv_java3");
      System.loadLibrary("Scanner");
  }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful reply to this activity's own request ends the screen, copying the path
    // extra into a new intent for the caller. Any other reply leaves the user here.
    if ((requestCode == this.requestCode) && (resultCode == RESULT_OK)) {
      String postPath = data.getStringExtra(ScanUtils.Config.RESULT_PATH_KEY);
      Intent imageIntent = new Intent();
      imageIntent.putExtra(ScanUtils.Config.RESULT_PATH_KEY, postPath);
      setResult(RESULT_OK, imageIntent);
      finish();

    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The ImageLoader singleton must be configured before initViews, because the Glide failure
    // path in initViews calls ImageLoader.getInstance().displayImage.
    initImageLoader();
    setContentView(R.layout.scan_fragment_layout);
    initViews();

  }

  @Override
  protected void onStop() {
    super.onStop();
    // cancel(true) interrupts running tasks, so a scan does not open the result screen from an
    // activity that is no longer visible. Each task's onCancelled sets the screen right again.
    if (scanTask != null)
      scanTask.cancel(true);
    if (rotateTask != null)
      rotateTask.cancel(true);
  }


  /**
   * Draws the preview right away at the frame's current size and resets the polygon to freshly
   * detected points. If the frame has not been measured (width or height 0), the bitmap's own size
   * is used.
   */
  private void showPolygon(Bitmap scannedBitmap) {
    int w, h;
    w = sourceFrame.getWidth();
    h = sourceFrame.getHeight();
    if (w == 0 || h == 0) {
      w = scannedBitmap.getWidth();
      h = scannedBitmap.getHeight();
    }
    Bitmap previewBitmap = fitBitmapToSize(scannedBitmap, w, h);
    sourceImageView.setImageBitmap(previewBitmap);
    Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
    Map<Integer, PointF> pointFMap = detectPoints(previewBitmap);
    polygonView.setPoints(pointFMap);
    polygonView.setVisibility(View.VISIBLE);
    // The polygon view is sized to the preview plus scanPadding on every side and centered in the
    // frame like the image: a 1080x810 preview with a padding of 20 gives 1120x850.
    int padding = (int) getResources().getDimension(R.dimen.scanPadding);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding,
        tempBitmap.getHeight() + 2 * padding);
    layoutParams.gravity = Gravity.CENTER;
    polygonView.setLayoutParams(layoutParams);
  }

  private void initViews() {
    progressBar = findViewById(R.id.progressBar);
    sourceImageView = findViewById(R.id.sourceImageView);
    scanButton = findViewById(R.id.scanButton);
    scanButton.setOnClickListener(new ScanClickListener());
    sourceFrame = findViewById(R.id.sourceFrame);
    polygonView = findViewById(R.id.polygonView);
    // With no path extra, only a toast is shown: nothing loads and scannedBitmap stays null.
    imagePath = getIntent().getStringExtra(ScanUtils.Config.SOURCE_PATH_KEY);
    if (imagePath != null){
      RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(new File(imagePath));
      requestBuilder.listener(new RequestListener<Drawable>()
      {
        // Returning false at the end lets Glide still apply its own failure handling to
        // sourceImageView, while the same file is tried again as a file URI.
        @Override
        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
          // Glide failed: retry with Universal Image Loader, then with Picasso
          String uri = Uri.fromFile(new File(imagePath)).toString();
          ImageLoader.getInstance().displayImage(uri, sourceImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
              // Only the failure types listed in the switch send the load on to Picasso. If
              // Picasso fails too, nothing is shown and scannedBitmap stays null.
              boolean retryWithPicasso = false;
              switch (failReason.getType()) {
                case DECODING_ERROR:
                case IO_ERROR:
                case NETWORK_DENIED:
                case OUT_OF_MEMORY:
                case UNKNOWN:
                  retryWithPicasso = true;
                  break;
              }
              if (retryWithPicasso) {
                Picasso.get().load(Uri.fromFile(new File(imagePath))).into(sourceImageView, new Callback() {
                  @Override
                  public void onSuccess() {
                    Bitmap sourceImagePicasso = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
                    // Resizing to the same width and height draws into a new ARGB_8888 bitmap, so
                    // scannedBitmap is a copy separate from the bitmap Picasso put into the view.
                    scannedBitmap = resizeBitmap(sourceImagePicasso, sourceImagePicasso.getWidth(), sourceImagePicasso.getHeight());
                    sourceFrame.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (scannedBitmap != null) {
                          showImageWhenLaidOut(scannedBitmap);
                          progressBar.setVisibility(View.GONE);
                        }
                      }
                    }, 300);

                  }

                  @Override
                  public void onError(Exception e) {

                  }
                });
              }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

              // The same copy-then-delay sequence as the Glide and Picasso success paths, applied
              // to the bitmap Universal Image Loader decoded.
              scannedBitmap = resizeBitmap(loadedImage, loadedImage.getWidth(), loadedImage.getHeight());
              sourceFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if(scannedBitmap != null) {
                    showImageWhenLaidOut(scannedBitmap);
                    progressBar.setVisibility(View.GONE);
                  }
                }
              }, 300);
            }
          });
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

          // Glide's success path: the decoded bitmap is copied into scannedBitmap, and returning
          // false lets Glide still set the drawable on sourceImageView itself.
          Bitmap sourceImage = ((BitmapDrawable) resource).getBitmap();
          scannedBitmap = resizeBitmap(sourceImage, sourceImage.getWidth(), sourceImage.getHeight());
          sourceFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
              if(scannedBitmap != null) {
                showImageWhenLaidOut(scannedBitmap);
                progressBar.setVisibility(View.GONE);
              }
            }
          }, 300);

          return false;
        }


      });
      // The listener is attached above before into starts the load, so every success or failure
      // reaches it.
      requestBuilder.into(sourceImageView);
    }else {
      Toast.makeText(this, R.string.problem_loading_image,
          Toast.LENGTH_SHORT).show();
    }
    findViewById(R.id.rotateAntiClkImageView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // All three buttons stay disabled until RotateTask.onPostExecute, or its onCancelled,
        // turns them back on. Cancelling the previous task is done before replacing the reference;
        // the rotating check means that task has already finished.
        if (scannedBitmap != null) {
          if (!rotating) {
            findViewById(R.id.rotateAntiClkImageView).setEnabled(false);
            findViewById(R.id.rotateClkImageView).setEnabled(false);
            findViewById(R.id.scanButton).setEnabled(false);
            if (rotateTask != null)
              rotateTask.cancel(true);
            rotateTask = new RotateTask(-90);
            rotateTask.execute();
          }
        } else {
          showInvalidPointsMessage();
        }
      }
    });
    findViewById(R.id.rotateClkImageView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (scannedBitmap != null) {
          if (!rotating) {
            findViewById(R.id.rotateAntiClkImageView).setEnabled(false);
            findViewById(R.id.rotateClkImageView).setEnabled(false);
            findViewById(R.id.scanButton).setEnabled(false);
            if (rotateTask != null)
              rotateTask.cancel(true);
            rotateTask = new RotateTask(90);
            rotateTask.execute();
          }
        } else {
          showInvalidPointsMessage();
        }
      }
    });
    findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
  }

  /**
   * Defers drawing until the frame's next layout pass, so its width and height are known. The
   * listener removes itself first, because layout passes repeat and each would otherwise re-detect
   * the points and reset the polygon.
   */
  private void showImageWhenLaidOut(final Bitmap scannedBitmap) {

    sourceFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Both branches remove the same listener; the older method name is the one available below
        // Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          sourceFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          sourceFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        int w, h;
        w = sourceFrame.getWidth();
        h = sourceFrame.getHeight();
        if (w == 0 || h == 0) {
          w = scannedBitmap.getWidth();
          h = scannedBitmap.getHeight();
        }
        Bitmap previewBitmap = fitBitmapToSize(scannedBitmap, w, h);
        sourceImageView.setImageBitmap(previewBitmap);
        Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
        Map<Integer, PointF> pointFMap = detectPoints(tempBitmap);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(R.dimen.scanPadding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding,
            tempBitmap.getHeight() + 2 * padding);

        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
      }
    });

  }

  /**
   * Points are detected on the preview bitmap, so they come out in preview pixels. If polygonView
   * rejects them, the full-image corners are used instead.
   */
  private Map<Integer, PointF> detectPoints(Bitmap bitmap) {
    List<PointF> pointFList = extractPoints(bitmap);
    return validatedPoints(bitmap, pointFList);
  }

  /**
   * Scales uniformly by the smaller of the two ratios, keeping the aspect ratio. For example,
   * 4000x3000 into a 1080x1500 frame gives a scale of min(0.27, 0.5) = 0.27 and a 1080x810 result.
   */
  private Bitmap fitBitmapToSize(Bitmap bitmap, int w, int h) {
    RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    RectF dst = new RectF(0, 0, w, h);
    Matrix matrix = new Matrix();
    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }


  public static int getScreenWidth() {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight() {
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }

  /**
   * Configures the process-wide ImageLoader. Display options skip the memory cache, keep files on
   * disk, subsample by powers of two and decode to ARGB_8888. The Handler is created here on the
   * UI thread, so displays are posted back to it.
   */
  private void initImageLoader() {
    int width = getScreenWidth();
    int height = getScreenHeight();

    // Create global configuration and initialize ImageLoader with this configuration
    DisplayImageOptions.Builder cb = new DisplayImageOptions.Builder();
    cb.resetViewBeforeLoading(false);
    cb.cacheInMemory(false);
    cb.cacheOnDisk(true);
    cb.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
    cb.bitmapConfig(Bitmap.Config.ARGB_8888);
    cb.displayer(new SimpleBitmapDisplayer());
    cb.handler(new Handler());
    DisplayImageOptions displayImageOptions = cb.build();


    File cacheDir = StorageUtils.getCacheDirectory(this);
    ImageLoaderConfiguration.Builder cf = new ImageLoaderConfiguration.Builder(this);
    cf.memoryCacheExtraOptions(width, height);
    cf.diskCacheExtraOptions(width, height, null);
    cf.threadPriority(Thread.NORM_PRIORITY - 2);
    cf.tasksProcessingOrder(QueueProcessingType.FIFO);
    cf.denyCacheImageMultipleSizesInMemory();
    cf.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
    cf.memoryCacheSize(2 * 1024 * 1024);
    cf.memoryCacheSizePercentage(13);
    cf.diskCache(new UnlimitedDiskCache(cacheDir));
    cf.diskCacheSize(50 * 1024 * 1024);
    cf.diskCacheFileCount(100);
    cf.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
    cf.imageDownloader(new BaseImageDownloader(this));
    cf.imageDecoder(new BaseImageDecoder(true));
    cf.defaultDisplayImageOptions(displayImageOptions);
    cf.writeDebugLogs();

    ImageLoaderConfiguration config = cf.build();
    ImageLoader.getInstance().init(config);

  }

  /**
   * Requires getPoints to return at least eight values, or the indexing throws. The four points
   * are paired in array order and are not sorted here.
   */
  private List<PointF> extractPoints(Bitmap bitmap) {
    // native result holds the four x values followed by the four y values
    float[] points = getPoints(bitmap);
    float x1 = points[0];
    float x2 = points[1];
    float x3 = points[2];
    float x4 = points[3];

    float y1 = points[4];
    float y2 = points[5];
    float y3 = points[6];
    float y4 = points[7];

    List<PointF> pointFList = new ArrayList<>();
    pointFList.add(new PointF(x1, y1));
    pointFList.add(new PointF(x2, y2));
    pointFList.add(new PointF(x3, y3));
    pointFList.add(new PointF(x4, y4));

    return pointFList;
  }



  /**
   * Draws the source centered, then scales about the center of the target. For 1000x500 into
   * 500x250, the ratio is 0.5, the middle is (250,125) and the draw origin is (-250,-125); scaling
   * maps x -250 to 0 and x 750 to 500, filling the target. With equal sizes, it makes a plain
   * copy.
   */
  public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {


    Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

    float ratioX = newWidth / (float) bitmap.getWidth();
    float ratioY = newHeight / (float) bitmap.getHeight();
    float middleX = newWidth / 2.0f;
    float middleY = newHeight / 2.0f;

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

    Canvas canvas = new Canvas(scaledBitmap);
    canvas.setMatrix(scaleMatrix);
    canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

    return scaledBitmap;
  }



  private void showInvalidPointsMessage() {
    Toast.makeText(this, R.string.valid_points, Toast.LENGTH_SHORT).show();
  }

  /**
   * Fallback polygon covering the whole bitmap, with key 0 at (0,0), 1 at (width,0), 2 at
   * (0,height) and 3 at (width,height).
   */
  private Map<Integer, PointF> defaultPoints(Bitmap bitmap) {
    Map<Integer, PointF> pointFMap = new HashMap<>();
    pointFMap.put(0, new PointF(0, 0));
    pointFMap.put(1, new PointF(bitmap.getWidth(), 0));
    pointFMap.put(2, new PointF(0, bitmap.getHeight()));
    pointFMap.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
    return pointFMap;
  }

  /**
   * Fits the bitmap inside maxWidth x maxHeight, keeping its aspect ratio, and enlarges it if it
   * is smaller. For 2000x1000 into 1500x1500, ratioMax 1 is not above ratioBitmap 2, so the height
   * becomes 1500/2 = 750 and the result is 1500x750. If either limit is 0 or less, the input is
   * returned unchanged.
   */
  private static Bitmap scaleDownBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
    int newWidth = 1;
    int newHeight = 1;
    if (maxHeight > 0 && maxWidth > 0) {
      newWidth = maxWidth;
      newHeight = maxHeight;

      float ratioBitmap = (float)bitmap.getWidth() / (float)bitmap.getHeight();
      float ratioMax = (float)maxWidth / (float)maxHeight;

      if(ratioMax > ratioBitmap) {
        newWidth = (int)((float)newHeight * ratioBitmap);
      } else {
        newHeight = (int)((float)newWidth / ratioBitmap);
      }
      return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    return bitmap;
  }



  private Map<Integer, PointF> validatedPoints(Bitmap bitmap, List<PointF> pointFList) {
    Map<Integer, PointF> pointFMap = polygonView.orderPoints(pointFList);
    if (!polygonView.isValidPolygon(pointFMap))
      return defaultPoints(bitmap);
    return pointFMap;
  }


  /**
   * Checks only the count. scanWithPoints reads keys 0 to 3, so the map must use those keys.
   */
  private boolean hasFourPoints(Map<Integer, PointF> pointFMap) {
    return pointFMap.size() == 4;
  }


  /**
   * The returned array is read as four x values followed by four y values, in preview pixels.
   */
  public static native float[] getPoints(Bitmap bitmap);

  public static native Bitmap getScannedBitmap(Bitmap bitmap,float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

  public static native Bitmap getMagicColorBitmap(Bitmap bitmap);

  /**
   * The factors map view coordinates to the full-size bitmap. For a 4000-pixel-wide bitmap and a
   * 1080-pixel-wide view, the factor is about 3.70, so x 540 becomes 2000. This runs on ScanTask's
   * worker thread.
   */
  private Bitmap scanWithPoints(Bitmap bitmap, Map<Integer, PointF> pointFMap) {
    // the polygon points are in view coordinates; scale them to the bitmap
    float widthFactor = (float)bitmap.getWidth()/(float)sourceImageView.getWidth();
    float heightFactor = (float)bitmap.getHeight()/(float)sourceImageView.getHeight();

    float pNw1 = widthFactor*pointFMap.get(0).x;
    float pNh1 = heightFactor*pointFMap.get(0).y;
    float pNw2 = widthFactor*pointFMap.get(1).x;
    float pNh2 = heightFactor*pointFMap.get(1).y;
    float pNw3 = widthFactor*pointFMap.get(2).x;
    float pNh3 = heightFactor*pointFMap.get(2).y;
    float pNw4 = widthFactor*pointFMap.get(3).x;
    float pNh4 = heightFactor*pointFMap.get(3).y;

    return getScannedBitmap(bitmap, pNw1, pNh1, pNw2, pNh2, pNw3, pNh3, pNw4, pNh4);
  }

  private class ScanClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // A tap during a scan only shows a toast, so at most one ScanTask runs at a time.
      if(!scanInProgress) {
        Map<Integer, PointF> points = polygonView.getPoints();

        if (hasFourPoints(points)) {
          // The points are read when the button is tapped; moving the polygon later does not
          // change a scan already started.
          scanTask = new ScanTask(points);
          scanTask.execute();

        } else {
          showInvalidPointsMessage();
        }
      }else {
        Toast.makeText(ScanActivity.this, "Scanning in progress...", Toast.LENGTH_SHORT).show();
      }
    }
  }


  private class ScanTask extends AsyncTask<Void, Void, Bitmap> {
    private Map<Integer, PointF> points;

    public ScanTask(Map<Integer, PointF> points) {
      this.points = points;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      Bitmap bitm = scanWithPoints(scannedBitmap, points);
      // The result is limited to the size of the source bitmap. It is scaled before bitm is
      // recycled, because scaling reads its pixels, and bitm is recycled only when scaling made a
      // new bitmap: at the same size createScaledBitmap returns an immutable source itself.
      ScanUtils.Config.cachedBitmap = scaleDownBitmap(bitm, scannedBitmap.getWidth(), scannedBitmap.getHeight());
      if(bitm != null && bitm != ScanUtils.Config.cachedBitmap)
        bitm.recycle();
      // The result screen gets the image through this static field, not through the intent.
      return ScanUtils.Config.cachedBitmap;
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      scanInProgress = true;
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // Cancelled from onStop: onPostExecute does not run, so the next tap may scan again.
      scanInProgress = false;
      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      scanInProgress = false;
      progressBar.setVisibility(View.GONE);
      // The result screen's reply comes back to onActivityResult under requestCode, which then
      // finishes this activity on success.
      Intent resultIntent = new Intent(ScanActivity.this, ResultActivity.class);
      startActivityForResult(resultIntent, requestCode);
    }
  }


  /**
   * doInBackground replaces scannedBitmap on a worker thread, so the buttons stay disabled and the
   * rotating flag stays set until the UI-thread callbacks clear them.
   */
  public class RotateTask extends AsyncTask<Void, Void, Void> {
    private int angle ;

    public RotateTask(int angle) {
      this.angle = angle;
    }

    @Override
    protected Void doInBackground(Void... params) {
      scannedBitmap = BitmapUtils.rotate(scannedBitmap, angle);
      return null;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // When the task is cancelled, for example from onStop, onPostExecute does not run, but
      // scannedBitmap may already be rotated: the flag, buttons and preview are brought back here.
      onPostExecute(null);
    }

    @Override
    protected void onPreExecute() {
      rotating = true;
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void result) {
      rotating = false;
      progressBar.setVisibility(View.GONE);
      findViewById(R.id.rotateAntiClkImageView).setEnabled(true);
      findViewById(R.id.rotateClkImageView).setEnabled(true);
      findViewById(R.id.scanButton).setEnabled(true);
      // The frame is already laid out, so the preview is redrawn at once. The points are detected
      // again, which replaces any corners the user had moved.
      showPolygon(scannedBitmap);
    }
  }

}
