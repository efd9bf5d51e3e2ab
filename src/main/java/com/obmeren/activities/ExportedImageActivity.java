/*
 * Shows one exported scan, whose file path arrives in the "exported_image" intent extra, and lets
 * the user turn it into a one-page PDF, share it or delete it. The image is first decoded at
 * screen size; if that yields nothing, Universal Image Loader tries, then Picasso, then Glide. On
 * Android Q and later, PdfGenerationTask builds the PDF off the main thread through writePdfFile
 * and fitDimensions with PdfBox; older versions go through loadAndCreatePdf and savePdfFromBitmap
 * with iText, reusing the shown bitmap. Both paths share the generatingPdf guard and the progress
 * dialog, and both end in the rename dialog or openPdf. Ads are shown only while the purchase
 * preference is false.
 */
package com.obmeren.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.camscanner.documents.R;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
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
import com.obmeren.application.ScannerApplication;
import com.obmeren.gesture.GestureImageView;
import com.obmeren.utils.AdBannerManager;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PrefsHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportedImageActivity extends AppCompatActivity {

	private GestureImageView imageView;
	/**
	 * Set by the sampled decode in initViews or by Universal Image Loader's onLoadingComplete; it
	 * stays null when Picasso or Glide shows the image, so the pre-Q PDF path then reloads the
	 * file.
	 */
	private Bitmap currentBitmap;
	private Toolbar toolbar;
	private ProgressDialog progressDialog;
	/**
	 * Used only on Android Q and later; it is cancelled before a new task starts and again in
	 * onDestroy.
	 */
	private PdfGenerationTask pdfTask;
	/**
	 * Blocks a second PDF request while one runs; it is set at the start of either path and reset
	 * on success, on every failure branch and in savePdfFromBitmap's finally.
	 */
	private boolean generatingPdf = false;
	private LinearLayout adsLayout;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initImageLoader must run before initViews, because initViews may call
		// ImageLoader.getInstance().displayImage, which needs the configured singleton.
		setContentView(R.layout.export_image_screen);
		initImageLoader();
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All three items share item id 0, so onOptionsItemSelected tells them apart by title
		// text; renaming a title breaks dispatch, and the order values 9, 10 and 11 fix their
		// position.
		MenuItem pdfItem = menu.add(0, 0, 9, "PDF");
		pdfItem.setIcon(R.drawable.ic_pdf);
		pdfItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem shareItem = menu.add(0, 0, 10, "Share");
		shareItem.setIcon(R.drawable.ic_share_white);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem deleteItem = menu.add(0, 0, 11, "Delete");
		deleteItem.setIcon(R.drawable.ic_delete);
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through onBackPressed so the interstitial check applies to it too.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getTitle().toString().equalsIgnoreCase("PDF")) {
			// Taps while a PDF is being built are ignored, whichever path is running.
			if(!generatingPdf) {
				// From Q on, the PdfBox path decodes the file itself on a worker thread; below Q,
				// the iText path reuses currentBitmap when it is set.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (pdfTask != null) {
						pdfTask.cancel(true);
						pdfTask = null;
					}
					pdfTask = new PdfGenerationTask();
					pdfTask.execute();
				} else {
					loadAndCreatePdf(getIntent().getStringExtra("exported_image"));
				}
			}
		} else if (item.getTitle().toString().equalsIgnoreCase("Share")) {
			shareImage(getIntent().getStringExtra("exported_image"));
		} else if (item.getTitle().toString().equalsIgnoreCase("Delete")) {
			if (!isFinishing())
				confirmDelete();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initViews() {
		// Clears the static bitmap field of BitmapUtils before this screen decodes its own image.
		BitmapUtils.bitmap = null;
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.gen_pdf));
		progressDialog.setCanceledOnTouchOutside(false);

		adsLayout = findViewById(R.id.exportedAdsLayout);
		imageView = findViewById(R.id.exportedImageView);
		progressBar = findViewById(R.id.progressBar);

		// A null path makes new File throw inside the try; the exception is caught, loaded stays
		// false, and the else branch further down toasts and finishes the screen.
		final String imgPath = getIntent()
				.getStringExtra("exported_image");

		boolean loaded = false;

		// The sample size comes from the display size, so a large scan is decoded at roughly
		// screen resolution instead of full size.
		try {
			Uri uri = Uri.fromFile(new File(imgPath));
			Bitmap bitmapTmp = BitmapUtils.decodeBitmap(this,
					BitmapUtils.calculateInSampleSize(this, uri,
							AppConstants.getDisplayWidth(),
							AppConstants.getDisplayHeight(), true), uri);
			if (bitmapTmp != null) {

				loaded = true;
				currentBitmap = bitmapTmp;
				progressBar.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmapTmp);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Second attempt, used when the sampled decode returned null or threw.
		if (!loaded) {
			if (imgPath != null) {
				String uri = Uri.fromFile(new File(imgPath)).toString();
				ImageLoader.getInstance().displayImage(uri, imageView,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
										  FailReason failReason) {
								String message = null;
								switch (failReason.getType()) {
								case IO_ERROR:
									message = getString(R.string.io_error);
									break;
								case DECODING_ERROR:
									message = getString(R.string.decode_error);
									break;
								case NETWORK_DENIED:
									message = getString(R.string.download_denied);
									break;
								case OUT_OF_MEMORY:
									message = getString(R.string.out_of_memory);
									break;
								case UNKNOWN:
									message = getString(R.string.unknow_error);
									break;
								}

								if (!isFinishing()) {
									Toast.makeText(
											ExportedImageActivity.this,
											message
													+ getString(R.string.trying_load),
											Toast.LENGTH_SHORT).show();
								}
								// After a loader failure, Picasso and then Glide are tried;
								// currentBitmap is not set on that route.
								loadImage(imgPath);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
										  final Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
								currentBitmap = loadedImage;
							}
						});
			} else {
				if (!isFinishing())
					Toast.makeText(this, R.string.problem_scan_loading,
							Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		// Records that the export screen has been reached, whether or not the image loaded.
		PrefsHelper.getAppPrefs(this).edit()
				.putBoolean(AppConstants.exportReachKey, true).apply();

		// Banner height follows the screen height in dp: up to 400 gives 32 dp, up to 720 gives 50
		// dp, above that 90 dp. For example, 1920 px at density 3.0 is 640 dp, so 50 dp.
		if (!PrefsHelper.getAppPrefs(this).getBoolean(
				AppConstants.purchaseKey, false)) {

			ViewGroup.LayoutParams params = adsLayout.getLayoutParams();

			float height = getScreenHeightDp();
			if (height <= 400) {
				params.height = (int) AppConstants.dpToPxDensity(
						ExportedImageActivity.this, 32.0F);
			} else if (height > 400 && height <= 720) {
				params.height = (int) AppConstants.dpToPxDensity(
						ExportedImageActivity.this, 50.0F);
			} else {
				params.height = (int) AppConstants.dpToPxDensity(
						ExportedImageActivity.this, 90.0F);
			}
		}
	}

	/**
	 * Converts physical pixels to dp, e.g. 1280 px at density 2.0 gives 640.
	 */
	private float getScreenHeightDp() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return displayMetrics.heightPixels / displayMetrics.density;
	}

	/**
	 * Configures the global loader: disk caching on, memory caching off per request, power-of-two
	 * sampling and ARGB_8888 bitmaps. The memory cache is 2097152 bytes (2 MiB), and the disk
	 * cache is 52428800 bytes (50 MiB) capped at 100 files.
	 */
	private void initImageLoader() {
		int w = AppConstants.getDisplayWidth();
		int h = AppConstants.getDisplayHeight();

		DisplayImageOptions config = new DisplayImageOptions.Builder()
				.considerExifParams(false).cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
		File cacheDir = StorageUtils.getCacheDirectory(this);

		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(w, h).diskCacheExtraOptions(w, h, null).threadPriority(3)
				.tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2097152)).memoryCacheSize(2097152).memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheSize(52428800).diskCacheFileCount(100).diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(this))
				.imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(config).writeDebugLogs();

		ImageLoaderConfiguration imageLoaderConfig = builder.build();
		ImageLoader.getInstance().init(imageLoaderConfig);
	}

	/**
	 * Asks before deleting. Deleting tells the media scanner and closes the screen; a missing file
	 * leaves the screen open, and any exception, such as from a null path, is swallowed.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					String filePath = getIntent().getStringExtra(
							"exported_image");
					File f = new File(filePath);
					if (f.exists()) {
						f.delete();
						AppConstants.notifyMediaScanner(ExportedImageActivity.this, f);
						finish();
					}
				} catch (Exception e) {
					// Do nothing
				}
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the banner only for non-purchasers, matching the attach in onResume.
		if (!PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false)) {
			AdBannerManager.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The background PDF task runs on through a pause, so its result is still shown; it stops
		// with the screen.
		if(pdfTask != null) {
			pdfTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!PrefsHelper.getAppPrefs(this).getBoolean(
				AppConstants.purchaseKey, false)) {
			// The banner is re-attached on every resume while the purchase flag is false.
			AdBannerManager.attachTo(adsLayout);
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the screen first; the interstitial is then shown only while the shared
		// counter is below 1.
		super.onBackPressed();
		if (!PrefsHelper.getAppPrefs(this).getBoolean(
				AppConstants.purchaseKey, false)) {
			if (InterstitialAdManager.adShownCount < 1) {
				InterstitialAdManager.showAd();
			}
		}
	}

	/**
	 * Pre-Q PDF path. With a bitmap already shown, it goes straight to savePdfFromBitmap without a
	 * progress dialog. Otherwise the file is loaded through a throwaway ImageView, and the dialog
	 * is shown once loading starts.
	 */
	private void loadAndCreatePdf(String mImagePath) {

		generatingPdf = true;

		if (currentBitmap != null) {
			savePdfFromBitmap(currentBitmap);
		} else {
			ImageView tempImageView = new ImageView(this);
			String stringPath = "file:///" + mImagePath;
			ImageLoader.getInstance().displayImage(stringPath,
					tempImageView, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							progressDialog.show();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							super.onLoadingCancelled(imageUri, view);
							// A cancelled load releases the guard and hides the dialog, so the PDF
							// item works again.
							generatingPdf = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							if (!isFinishing())
								Toast.makeText(ExportedImageActivity.this,
										R.string.pdf_gen_error,
										Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
									  FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = getString(R.string.io_error);
								break;
							case DECODING_ERROR:
								message = getString(R.string.decode_error);
								break;
							case NETWORK_DENIED:
								message = getString(R.string.download_denied);
								break;
							case OUT_OF_MEMORY:
								message = getString(R.string.out_of_memory);
								break;
							case UNKNOWN:
								message = getString(R.string.unknow_error);
								break;
							}
							// Every failure type releases the guard so the user can retry.
							generatingPdf = false;
							if (!isFinishing())
								Toast.makeText(ExportedImageActivity.this,
										message, Toast.LENGTH_SHORT).show();

							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
									  final Bitmap loadedImage) {
							// savePdfFromBitmap dismisses the progress dialog shown in
							// onLoadingStarted and resets the guard.
							savePdfFromBitmap(loadedImage);
						}
					});
		}
	}

	private void loadImage(final String imgPath) {
		// screenWidth and screenHeight are used only by the Glide fallback; e.g. 1080 and 1920
		// give 1080 × (1920 / 1080) = 1920, so screenHeight matches the display height up to
		// rounding.
		final int screenWidth = AppConstants.getDisplayWidth();
		// Screen width scaled by the display's height/width ratio
		final int screenHeight = (int) (screenWidth * ((double) AppConstants.getDisplayHeight() / (double) AppConstants.getDisplayWidth()));

		final RequestCreator requestCreator = Picasso.get().load(new File(imgPath));
		requestCreator.noFade();

		// With centerInside, the image keeps its aspect ratio inside an 800×800 box, e.g.
		// 3000×4000 becomes 600×800.
		requestCreator.resize(800, 800);

		requestCreator.centerInside();

		requestCreator.into(imageView, new Callback() {

			@Override
			public void onSuccess() {
				imageView.requestFocus();
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e) {
				// Glide is the last attempt, sized to the screen instead of 800×800.
				RequestBuilder<Drawable> glideRequest = Glide.with(
						ExportedImageActivity.this).load(new File(imgPath));
				glideRequest.listener(new RequestListener<Drawable>() {

					@Override
					public boolean onLoadFailed(GlideException e, Object model,
									 Target<Drawable> target, boolean isFirstResource) {
						Toast.makeText(
								ExportedImageActivity.this,
								"Error occured while image loading.",
								Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						// Returning false lets Glide still notify the target as usual, so the
						// listener only adds the toast and hides the spinner.
						return false;
					}

					@Override
					public boolean onResourceReady(
							Drawable resource, Object model,
							Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						progressBar.setVisibility(View.GONE);
						return false;
					}
				});
				glideRequest.override(screenWidth, screenHeight)
						.into(imageView);
			}
		});
	}

	private void openPdf(String pdfPath) {
		try {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri fileLoc = FileProvider.getUriForFile(ExportedImageActivity.this,
						"com.camscanner.documents.fileProvider", new File(pdfPath));
				intent.setDataAndType(fileLoc, "application/pdf");
			} else {
				intent.setDataAndType(Uri.fromFile(new File(pdfPath)),
						"application/pdf");
			}
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (!isFinishing())
				Toast.makeText(ExportedImageActivity.this, R.string.no_app_found,
						Toast.LENGTH_LONG).show();
			openAdobeReaderStore();
		}
	}

	private void openAdobeReaderStore() {
		// Tries the store app's market: scheme first, then falls back to the web URL when no app
		// handles it.
		try {
			Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW);
			storeIntent.setData(Uri
					.parse("market://details?id=com.adobe.reader"));
			startActivity(storeIntent);
		} catch (ActivityNotFoundException e) {
			Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW);
			storeIntent
					.setData(Uri
							.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
			startActivity(storeIntent);
		}
	}

	private void shareImage(String imgPath) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		Uri imgUri = null;
		// Uses the same URI choice as openPdf: a content URI from N on, a file URI before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imgUri = FileProvider.getUriForFile(ExportedImageActivity.this,
					"com.camscanner.documents.fileProvider", new File(imgPath));
		} else {
			imgUri = Uri.fromFile(new File(imgPath));
		}
		share.putExtra(Intent.EXTRA_STREAM, imgUri);
		startActivity(Intent.createChooser(share,
				getString(R.string.share_image)));
	}

	/**
	 * iText path for pre-Q versions, run on the main thread. Paper preference 0 gives A4, 1 gives
	 * Letter, and any other value gives Legal. The bitmap is compressed to JPEG at the
	 * "pdf_output" quality (default 50) and fitted inside the page minus 20 pt of width and 80 pt
	 * of height. For example, A4 is 595×842 pt, so the image box is 575×762.
	 */
	private void savePdfFromBitmap(Bitmap bitmap) {

		Document document = new Document();
		int pageSize = PrefsHelper.getAppPrefs(this).getInt(
				AppConstants.paperSizeKey, 0);
		if (pageSize == 0) {
			document.setPageSize(PageSize.A4);
		} else if (pageSize == 1) {
			document.setPageSize(PageSize.LETTER);
		} else {
			document.setPageSize(PageSize.LEGAL);
		}
		try {
			String filePath = ScannerApplication.rootPath + "/Documents";
			File dir = new File(filePath);
			if (!dir.exists())
				dir.mkdirs();
			// The millisecond timestamp makes each file name distinct, e.g. Doc_1700000000000.pdf
			// under rootPath/Documents.
			String temp = "Doc_" + System.currentTimeMillis() + ".pdf";
			File file = new File(filePath, temp);
			PdfWriter.getInstance(document, new FileOutputStream(file));
			document.open();
			int qual = PrefsHelper.getAppPrefs(ExportedImageActivity.this)
					.getInt("pdf_output", 50);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, qual, stream);
			Image image = Image.getInstance(stream.toByteArray());
			image.setAlignment(Image.ALIGN_CENTER);

			if (pageSize == 0) {
				image.scaleToFit(PageSize.A4.getWidth() - 20, PageSize.A4
						.getHeight() - 80);
			} else if (pageSize == 1) {
				image.scaleToFit(PageSize.LETTER.getWidth() - 20,
						PageSize.LETTER.getHeight() - 80);
			} else {
				image.scaleToFit(PageSize.LEGAL.getWidth() - 20,
						PageSize.LEGAL.getHeight() - 80);
			}
			document.add(image);

			AppConstants.notifyMediaScanner(ExportedImageActivity.this, file);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			generatingPdf = false;

			// The rename prompt is on by default; with it turned off, the file is announced and
			// opened directly.
			if (PrefsHelper.getAppPrefs(this).getBoolean(
					AppConstants.askRenameKey, true)) {
				if (!isFinishing()) {
					showRenameDialog(imageView, file.getAbsolutePath()
							.toString());
				} else {
					if (!isFinishing())
						Toast.makeText(
								ExportedImageActivity.this,
								getString(R.string.pdf_saved)
										+ file.getAbsolutePath().toString(),
								Toast.LENGTH_SHORT).show();
					openPdf(file.getAbsolutePath().toString());
				}
			} else {
				if (!isFinishing())
					Toast.makeText(
							ExportedImageActivity.this,
							getString(R.string.pdf_saved)
									+ file.getAbsolutePath().toString(),
							Toast.LENGTH_SHORT).show();
				openPdf(file.getAbsolutePath().toString());
			}
			// The finally block still runs after this return, clearing the guard and closing the
			// document.
			return;

		} catch (DocumentException de) {
			generatingPdf = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isFinishing())
				Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_gen_error),
						Toast.LENGTH_SHORT).show();
		} catch (IOException ne) {
			generatingPdf = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!isFinishing())
				Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_gen_error),
						Toast.LENGTH_SHORT).show();
		} finally {
			generatingPdf = false;
			document.close();
		}
	}

	/**
	 * Non-cancelable, so the user must choose rename or cancel. The field is prefilled with the
	 * name up to its first dot, e.g. Doc_1700000000000.pdf gives Doc_1700000000000; the files
	 * created here always contain ".pdf".
	 */
	private void showRenameDialog(final View v, final String path) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		View popupView = View.inflate(this, R.layout.common_popup, null);
		dialog.setContentView(popupView);
		final EditText input = popupView
				.findViewById(R.id.commonInput);

		final ImageView closeIcon = popupView
				.findViewById(R.id.renameCloseIcon);

		final File file = new File(path);
		if (file.exists()) {
			String fileName = file.getName();
			fileName = fileName.substring(0, fileName.indexOf("."));
			input.setText(fileName);
			input.setSelection(input.getText().length());
		}

		// The clear icon is visible only while the field has text.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (TextUtils.isEmpty(s.toString())) {
					closeIcon.setVisibility(View.GONE);
				} else {
					closeIcon.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		popupView.findViewById(R.id.renameTextView).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Empty names are rejected and the dialog stays open.
						if (TextUtils.isEmpty(input.getText().toString())) {
							Toast.makeText(ExportedImageActivity.this, getString(R.string.enter_name),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								File file = new File(path);
								if (file.exists()) {
									// The target folder is built from external storage plus
									// "/RapidScanner/Documents", not from
									// ScannerApplication.rootPath.
									String documentsPath = Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/RapidScanner/Documents";
									String name = input.getText().toString();
									// Adds the extension when it is missing, e.g. "Invoice"
									// becomes "Invoice.pdf".
									if (!name.endsWith(".pdf")) {
										name = name + ".pdf";
									}
									File file2 = new File(documentsPath + "/"
											+ name);
									// renameTo returns false, for example when the target folder
									// does not exist or a move across filesystems is needed; the
									// PDF then keeps its Doc_ name and is not opened.
									boolean success = file.renameTo(file2);
									if (success) {
										AppConstants.notifyMediaScanner(ExportedImageActivity.this, file2);
										if (!isFinishing())
											Toast.makeText(
													ExportedImageActivity.this,
													getString(R.string.pdf_saved)
															+ file2.getAbsolutePath().toString(),
													Toast.LENGTH_SHORT).show();
										openPdf(file2.getAbsolutePath()
												.toString());
									} else {
										if (!isFinishing())
											Toast.makeText(
													ExportedImageActivity.this,
													R.string.rename_error,
													Toast.LENGTH_SHORT).show();
									}
								}
								dialog.dismiss();
							} catch (Exception e) {
								Toast.makeText(ExportedImageActivity.this,
										e.getMessage(), Toast.LENGTH_SHORT)
										.show();
								dialog.dismiss();
							}

						}

					}
				});

		popupView.findViewById(R.id.cancelTextView).setOnClickListener(
				new View.OnClickListener() {

					// Cancel keeps the generated name and opens the PDF as is.
					@Override
					public void onClick(View v) {
						Toast.makeText(
								ExportedImageActivity.this,
								getString(R.string.pdf_saved)
										+ file.getAbsolutePath().toString(),
								Toast.LENGTH_SHORT).show();
						openPdf(file.getAbsolutePath().toString());
						dialog.dismiss();
					}
				});

		closeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText("");
			}
		});

		dialog.show();
	}

	/**
	 * Runs writePdfFile on a worker thread. onPreExecute and onPostExecute run on the main thread
	 * to set and clear the guard and the dialog. A null result means an IOException occurred.
	 * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a destroyed
	 * screen gets no dialog or viewer.
	 */
	private class PdfGenerationTask extends AsyncTask<Void,Void,String> {
		@Override
		protected String doInBackground(Void... args) {

			String filePath = ScannerApplication.rootPath + "/Documents";
			File dir = new File(filePath);
			if (!dir.exists())
				dir.mkdirs();

			// Uses the same naming and folder as savePdfFromBitmap, so both paths place files
			// alike.
			String temp = "Doc_" + System.currentTimeMillis() + ".pdf";
			File file = new File(filePath, temp);

			try {
				writePdfFile(file);
				return file.getAbsolutePath();
			} catch (IOException e1) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generatingPdf = true;
			if (!isFinishing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			generatingPdf = false;
			if(!isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			if(result != null) {
				if (PrefsHelper.getAppPrefs(ExportedImageActivity.this).getBoolean(AppConstants.askRenameKey, true)) {
					if (!isFinishing()) {
						showRenameDialog(imageView, result);
					} else {
						if (!isFinishing())
							Toast.makeText(
									ExportedImageActivity.this,
									getString(R.string.pdf_saved)
											+ result,
									Toast.LENGTH_SHORT).show();
						openPdf(result);
					}
				} else {
					if (!isFinishing())
						Toast.makeText(
								ExportedImageActivity.this,
								getString(R.string.pdf_saved)
										+ result,
								Toast.LENGTH_SHORT).show();
					openPdf(result);
				}
			} else {
				if(!isFinishing()) {
					Toast.makeText(ExportedImageActivity.this, getString(R.string.pdf_gen_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void writePdfFile(File file) throws IOException {

		/* Creating PDF document */
		PDDocument document = new PDDocument();

		// Uses the same paper mapping as the iText path: 0 gives A4, 1 gives Letter, anything else
		// gives Legal.
		int pageSize = PrefsHelper.getAppPrefs(this).getInt(
				AppConstants.paperSizeKey, 0);

		PDPage pageInfo;

		if (pageSize == 0) {
			pageInfo = new PDPage(PDRectangle.A4);
		} else if (pageSize == 1) {
			pageInfo = new PDPage(PDRectangle.LETTER);
		} else {
			pageInfo = new PDPage(PDRectangle.LEGAL);
		}

		document.addPage(pageInfo);
		PDPageContentStream page = new PDPageContentStream(document, pageInfo);

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		// No sample size is set, so the file is decoded at full resolution.
		bfOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(
				getIntent().getStringExtra(
						"exported_image"), bfOptions);

		int qual = PrefsHelper.getAppPrefs(this).getInt(
				"pdf_output", 50);

		PDImageXObject image;

		// Only 40 and 50 set an explicit JPEG quality at 72 dpi; any other stored value uses
		// JPEGFactory's default quality.
		if (qual == 40) {
			image = JPEGFactory.createFromImage(document, bitmap, 0.4f, 72);
		} else if (qual == 50) {
			image = JPEGFactory.createFromImage(document, bitmap, 0.5f, 72);
		} else {
			image = JPEGFactory.createFromImage(document, bitmap);
		}

		// Fits the bitmap inside the page's media box. A4 in PdfBox is about 595.27×841.89 pt,
		// which truncates to 595×841.
		IntSize size = fitDimensions(new IntSize(bitmap.getWidth(), bitmap.getHeight()),
				new IntSize((int) pageInfo.getMediaBox().createRetranslatedRectangle().getWidth(),
						(int) pageInfo.getMediaBox().createRetranslatedRectangle().getHeight()));

		// PDF coordinates start at the bottom left. A narrower image is centred horizontally; one
		// that fills the width is inset 10 pt on each side.
		int x = (int) pageInfo.getMediaBox().getWidth() - size.width;
		if (x > 0) {
			x = x / 2;
		} else {
			x += 10;
			size.width -= 20;
		}
		// A shorter image sits with its bottom at y and loses 20 pt of height, which leaves a 20
		// pt top margin. A full-height image is inset 10 pt top and bottom. Width and height are
		// trimmed separately. Example: a 1200×1600 bitmap fits to 595×793 on A4, so x = 10, width
		// = 575, y = 48 and height = 773.
		int y = (int) pageInfo.getMediaBox().getHeight() - size.height;
		if (y > 0) {
			size.height = size.height - 20;
		} else {
			y += 10;
			size.height -= 20;
		}

		page.drawImage(image, x, y, size.width, size.height);
		// The content stream must be closed before save, or the drawing is not written into the
		// page.
		page.close();

		document.save(file);
		document.close();
		// The bitmap is freed only after the document is saved and closed.
		bitmap.recycle();
	}


	/**
	 * Scales src to fit inside maxDimens while keeping its aspect ratio; it never enlarges, so
	 * 400×300 into 595×841 stays 400×300. Integer division truncates, e.g. 1200×1600 into 595×841
	 * gives height 595 × 1600 / 1200 = 793 and a result of 595×793.
	 */
	public IntSize fitDimensions(IntSize src, IntSize maxDimens) {

		int srcWidth = src.width;
		int srcHeight = src.height;
		int maxWidth = maxDimens.width;
		int maxHeight = maxDimens.height;

		/* Temporary value to calculate ratios. */
		int heightAtMaxWidth;

		/*
		 * If the source width is greater than the max width then we will need
		 * to scale the image down to fit.
		 */
		if (srcWidth > maxWidth) {
			heightAtMaxWidth = (maxWidth * srcHeight) / srcWidth;
		} else {
			heightAtMaxWidth = srcHeight;
			maxWidth = srcWidth;
		}

		/*
		 * If the height at that width is still greater than the max height
		 * then scale the width down to fit the max height instead.
		 */
		if (heightAtMaxWidth > maxHeight) {
			// The image is too tall even at full width, so height is fixed to maxHeight and width
			// is derived from it, e.g. 1000×3000 into 595×841 gives 280×841.
			maxWidth = (srcWidth * maxHeight) / srcHeight;
		} else {
			maxHeight = heightAtMaxWidth;
		}

		return new IntSize(maxWidth, maxHeight);
	}

	/**
	 * Mutable width and height pair; writePdfFile changes the fields of the instance fitDimensions
	 * returns.
	 */
	private class IntSize {

		public int width;
		public int height;

		IntSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
