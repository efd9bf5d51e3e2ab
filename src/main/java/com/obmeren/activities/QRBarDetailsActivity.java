/*
 * Shows the format and text of one scanned code, read from the intent extras set by the scanner
 * screen, and offers a copy action. setupViews prefixes each value with a label string; the copy
 * action puts the unprefixed result text on the clipboard and confirms it with a toast.
 */
package com.obmeren.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.camscanner.documents.R;
import com.obmeren.utils.AppConstants;

public class QRBarDetailsActivity extends AppCompatActivity
{
	private TextView scanCodeTypeTV;

	private TextView scanResultTV;

	private void setupViews()
	{
		setSupportActionBar(findViewById(R.id.toolbarQRD));
		getSupportActionBar().setTitle(R.string.scan_result);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		scanCodeTypeTV = findViewById(R.id.scanCodeTypeTV);
		scanResultTV = findViewById(R.id.scanResultTV);

		// String concatenation shows the word null if an extra is missing.
		scanCodeTypeTV.setText(getString(R.string.format_found) + getIntent().getStringExtra(AppConstants.scanCodeTypeKey));
		scanResultTV.setText(getString(R.string.data) + getIntent().getStringExtra(AppConstants.scanResultKey));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_bar_details_screen);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 0 is not checked later: every selection other than the home arrow is treated as
		// this copy action.
		MenuItem item = menu.add(0, 0, 9, "Copy");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_copy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		else
		{
			// Any other item is the "Copy" action
			try
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Copies the raw extra rather than the TextView text, so the label prefix is not
				// included.
				ClipData clip = ClipData.newPlainText("ScannerPDF", getIntent().getStringExtra(AppConstants.scanResultKey));
				clipboard.setPrimaryClip(clip);
				// The toast is skipped while the activity is finishing.
				if (!isFinishing())
					Toast.makeText(this, R.string.data_copied, Toast.LENGTH_SHORT).show();
			}
			catch (Exception exp)
			{
				Toast.makeText(this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
