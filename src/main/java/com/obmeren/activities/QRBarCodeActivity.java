/*
 * Runs a live camera barcode scanner and hands each decoded code to a details screen. onCreate
 * inflates the layout and calls setupScanner, which picks the accepted formats from the scan type
 * passed in the intent and wires the flash button. onResume registers this activity as the result
 * handler and starts the camera, and onPause stops it. handleResult stops the camera, plays an
 * optional beep and opens QRBarDetailsActivity with the format name and text. beepPlayer is
 * created lazily in several places and released in onStop, so every use first checks it for null.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.camscanner.documents.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRBarCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler
{
	private ZXingScannerView scannerView;

	/**
	 * May be null at any time: creation can fail, and onStop releases it and sets it to null;
	 * onResume and handleResult recreate it on demand.
	 */
	private MediaPlayer beepPlayer;

	private FloatingActionButton flashFab;

	/**
	 * Tracks the torch state only through the button listener below; it starts false, matching a
	 * camera that starts with the flash off.
	 */
	private boolean flashOn = false;

	private boolean hasFlash()
	{
		return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	private void setupScanner()
	{
		PrefsHelper.getAppPrefs(this).edit().putBoolean(AppConstants.exportReachKey, true).apply();
		setSupportActionBar(findViewById(R.id.toolbarQR));

		try
		{
			beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
		}
		catch (Exception exp)
		{
			// the beep is optional
		}

		scannerView = findViewById(R.id.scannerView);
		scannerView.setAutoFocus(true);

		flashFab = findViewById(R.id.toogleFlashFAB);

		// Without a flash the button is hidden, so its listener and toggleFlash can never run.
		if (!hasFlash())
			flashFab.setVisibility(View.GONE);

		if (PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.keepScreenOnKey, false))
			scannerView.setKeepScreenOn(true);

		// Callers must pass this extra; a missing value makes the equals call below throw.
		String scanType = getIntent().getStringExtra(AppConstants.scanTypeKey);

		getSupportActionBar().setTitle(scanType);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Only the QR format is enabled when the type matches the QR string resource; any other
		// type enables the full list of one- and two-dimensional formats below.
		if (scanType.equals(getString(R.string.qr_code)))
		{
			List<BarcodeFormat> formats = new ArrayList<>();
			formats.add(BarcodeFormat.QR_CODE);

			scannerView.setFormats(formats);
		}
		else
		{
			List<BarcodeFormat> formats = new ArrayList<>();
			formats.add(BarcodeFormat.AZTEC);
			formats.add(BarcodeFormat.CODABAR);
			formats.add(BarcodeFormat.CODE_39);
			formats.add(BarcodeFormat.CODE_93);
			formats.add(BarcodeFormat.CODE_128);
			formats.add(BarcodeFormat.DATA_MATRIX);
			formats.add(BarcodeFormat.EAN_8);
			formats.add(BarcodeFormat.EAN_13);
			formats.add(BarcodeFormat.ITF);
			formats.add(BarcodeFormat.MAXICODE);
			formats.add(BarcodeFormat.PDF_417);
			formats.add(BarcodeFormat.RSS_14);
			formats.add(BarcodeFormat.RSS_EXPANDED);
			formats.add(BarcodeFormat.UPC_A);
			formats.add(BarcodeFormat.UPC_E);
			formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
			scannerView.setFormats(formats);
		}

		flashFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The icon is switched before the torch and shows the action the next tap takes:
				// while the torch is on it shows the flash-off icon.
				if (flashOn)
				{
					flashFab.setImageResource(R.drawable.ic_flash_on);
					flashOn = false;
				}
				else
				{
					flashFab.setImageResource(R.drawable.ic_flash_off);
					flashOn = true;
				}

				scannerView.toggleFlash();
			}
		});
	}

	@Override
	public void handleResult(Result rawResult)
	{
		// Stops the preview so that no further results arrive while the details screen opens;
		// onResume restarts it when the user comes back.
		scannerView.stopCamera();

		// Sound defaults to on when the setting has never been saved.
		if (PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.enableSoundKey, true))
		{
			try
			{
				if (beepPlayer != null)
				{
					beepPlayer.start();
				}
				else
				{
					// Recreates the player if onStop released it or creation failed earlier.
					beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
					beepPlayer.start();
				}
			}
			catch (Exception exp)
			{
				// the beep is optional
			}
		}

		String codeType = rawResult.getBarcodeFormat().toString();
		String scanResult = rawResult.getText();

		if (codeType == null)
			codeType = "";

		if (scanResult == null)
			scanResult = "";

		// Both extras are guaranteed non-null strings by the checks just above.
		startActivity(new Intent(this, QRBarDetailsActivity.class)
			.putExtra(AppConstants.scanCodeTypeKey, codeType)
			.putExtra(AppConstants.scanResultKey, scanResult));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_bar_layout);
		setupScanner();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The handler is registered again on every resume, before startCamera, so scanning works
		// after returning from the details screen.
		scannerView.setResultHandler(this);
		scannerView.startCamera();

		if (beepPlayer == null)
		{
			try
			{
				beepPlayer = MediaPlayer.create(this, R.raw.scanner_beep);
			}
			catch (Exception exp)
			{
				// the beep is optional
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			if (beepPlayer != null)
			{
				if (beepPlayer.isPlaying())
					beepPlayer.stop();

				// The player is reset and released, then nulled, so that later callers recreate it
				// rather than use a released instance.
				beepPlayer.reset();
				beepPlayer.release();
				beepPlayer = null;
			}
		}
		catch (Exception e)
		{
			// releasing the player is best effort
		}
	}
}
