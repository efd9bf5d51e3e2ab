/*
 * Shows a screen of app entries, each a clickable layout, under a toolbar whose up arrow closes
 * the screen. onCreate inflates the layout and then calls setupViews to wire the toolbar and the
 * click listeners. Some entries hand a package id to openAppInStore, which builds a store-details
 * intent from it.
 */
package com.obmeren.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.camscanner.documents.R;

public class MoreAppsActivity extends AppCompatActivity
{
	/**
	 * Must run after setContentView in onCreate, because each findViewById here needs the inflated
	 * layout; before that the lookups return null and the calls on them throw.
	 */
	private void setupViews()
	{
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setTitle(getString(R.string.more_apps));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		findViewById(R.id.quisqueLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		findViewById(R.id.playInfoLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		findViewById(R.id.ringTingLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		findViewById(R.id.tapeVoiceLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAppInStore("");
			}
		});

		findViewById(R.id.ragduLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAppInStore("");
			}
		});

		findViewById(R.id.jHanumanCLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAppInStore("");
			}
		});
	}

	/**
	 * Builds the store listing address by appending the package id to a market: URI; when no
	 * activity can handle that intent, startActivity throws and the same id is appended to the web
	 * listing address instead.
	 */
	public void openAppInStore(String appPackageName)
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		}
		catch (ActivityNotFoundException e)
		{
			// No store app installed, fall back to the web page
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps_screen);
		setupViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item, including the toolbar's up arrow, closes the screen, since no item id is
		// checked.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
