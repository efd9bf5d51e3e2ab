/*
 * Settings screen that loads stored preferences into radio groups and check boxes and writes each
 * change straight back to the app preferences. setupViews registers the listeners first and then
 * checks the stored options, so setting the initial state also goes through the write path. The
 * activity itself handles all four radio groups in onCheckedChanged, telling them apart by group
 * id. It also offers an ad consent form; showConsentForm builds and loads the form, and its
 * callbacks show the form once loaded and store the chosen consent status.
 */
package com.obmeren.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener
{
	private CheckBox paperMarginsCheckBox;
	private CheckBox askRenameCheckBox;
	private CheckBox keepScreenOnCheckBox;
	private CheckBox enableSoundCheckBox;
	/**
	 * Set only in showConsentForm, before load is called; showLoadedConsentForm reads it.
	 */
	private ConsentForm consentForm;
	private RadioGroup paperSizeRadioGroup;
	private RadioGroup imageRadioGroup;
	private RadioGroup pdfRadioGroup;
	private RadioGroup viewTypeRadioGroup;

	private void setupViews()
	{
		setSupportActionBar(findViewById(R.id.toolbar));
		String settings = getString(R.string.settings);
		SpannableString ss = new SpannableString(settings);
		// Colours the whole title black by spanning it from 0 to its full length.
		ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, settings.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(ss);

		paperSizeRadioGroup = findViewById(R.id.paperSizeRadioGroup);
		imageRadioGroup = findViewById(R.id.imageRadioGroup);
		pdfRadioGroup = findViewById(R.id.pdfRadioGroup);
		viewTypeRadioGroup = findViewById(R.id.viewTypeRadioGroup);
		paperMarginsCheckBox = findViewById(R.id.paperMarginsCheckBox);
		askRenameCheckBox = findViewById(R.id.askRenameCheckBox);
		keepScreenOnCheckBox = findViewById(R.id.keepScreenOnCB);
		enableSoundCheckBox = findViewById(R.id.enableSoundCB);

		// Listeners are attached before the stored state is applied, so each setChecked below
		// fires onCheckedChanged and writes the same value back; for example, a stored
		// image_output of 50 checks highRadioBtn, which stores 50 again.
		imageRadioGroup.setOnCheckedChangeListener(this);
		pdfRadioGroup.setOnCheckedChangeListener(this);
		paperSizeRadioGroup.setOnCheckedChangeListener(this);
		viewTypeRadioGroup.setOnCheckedChangeListener(this);

		// Quality is kept as 40, 50 or 60 for the low, high and best buttons, with 50 as the
		// default; any other stored value leaves no button in the group checked.
		int quality = PrefsHelper.getAppPrefs(this).getInt("image_output", 50);

		switch (quality)
		{
			case 40:
				RadioButton lowRadioButton = findViewById(R.id.lowRadioBtn);
				lowRadioButton.setChecked(true);
				break;

			case 50:
				RadioButton highRadioButton = findViewById(R.id.highRadioBtn);
				highRadioButton.setChecked(true);
				break;

			case 60:
				RadioButton bestRadioButton = findViewById(R.id.bestRadioBtn);
				bestRadioButton.setChecked(true);
				break;
		}

		quality = PrefsHelper.getAppPrefs(this).getInt("pdf_output", 50);

		switch (quality)
		{
			case 40:
				RadioButton lowRadioButton = findViewById(R.id.lowPdfRadioBtn);
				lowRadioButton.setChecked(true);
				break;

			case 50:
				RadioButton highRadioButton = findViewById(R.id.highPdfRadioBtn);
				highRadioButton.setChecked(true);
				break;

			case 60:
				RadioButton bestRadioButton = findViewById(R.id.bestPdfRadioBtn);
				bestRadioButton.setChecked(true);
				break;
		}

		// Paper size is stored as 0, 1 or 2 for the A4, letter and legal buttons, defaulting to 0.
		int paperSize = PrefsHelper.getAppPrefs(this).getInt(AppConstants.paperSizeKey, 0);

		switch (paperSize)
		{
			case 0:
				RadioButton a4RadioButton = findViewById(R.id.a4RadioButton);
				a4RadioButton.setChecked(true);
				break;

			case 1:
				RadioButton letterRadioBtn = findViewById(R.id.letterRadioBtn);
				letterRadioBtn.setChecked(true);
				break;

			case 2:
				RadioButton legalRadioBtn = findViewById(R.id.legalRadioBtn);
				legalRadioBtn.setChecked(true);
				break;
		}

		String viewType = PrefsHelper.getAppPrefs(this).getString("view_type", "Edited");

		// Any stored value other than "Edited" selects the recent-photos button.
		if (viewType.equals("Edited"))
			((RadioButton) findViewById(R.id.editPhotosRadioBtn)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.recentPhotosRadioBtn)).setChecked(true);

		paperMarginsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PrefsHelper.getAppPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.paperMarginsKey, isChecked).apply();
			}
		});
		// A CheckBox fires its listener only when its state changes, so a stored true (the default
		// here) rewrites the preference, while a stored false leaves the unchecked box and the
		// preference untouched.
		paperMarginsCheckBox.setChecked(PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.paperMarginsKey, true));

		askRenameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PrefsHelper.getAppPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.askRenameKey, isChecked).apply();
			}
		});
		askRenameCheckBox.setChecked(PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.askRenameKey, true));

		keepScreenOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PrefsHelper.getAppPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.keepScreenOnKey, isChecked).apply();
			}
		});
		keepScreenOnCheckBox.setChecked(PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.keepScreenOnKey, false));

		enableSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PrefsHelper.getAppPrefs(SettingsActivity.this).edit().putBoolean(AppConstants.enableSoundKey, isChecked).apply();
			}
		});
		enableSoundCheckBox.setChecked(PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.enableSoundKey, true));

		findViewById(R.id.adsConsentTV).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showConsentForm();
			}
		});

		// On Android 10 and newer the PDF quality note is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			findViewById(R.id.notePDFQualityTV).setVisibility(View.GONE);

		// The consent option is only shown to users in the EEA (or unknown location) who have not removed ads
		if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown())
			findViewById(R.id.consentLayout).setVisibility(View.GONE);
		else
		{
			boolean adsRemoved = PrefsHelper.getAppPrefs(this).getBoolean(AppConstants.purchaseKey, false);

			// A stored purchase flag hides the consent option even inside the EEA.
			if (adsRemoved)
				findViewById(R.id.consentLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * If the privacy URL fails to parse, the form is still built with a null URL after the stack
	 * trace is printed.
	 */
	private void showConsentForm()
	{
		URL privacyUrl = null;

		try
		{
			privacyUrl = new URL("http://docs-app.example/privacy_policy.html");
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}

		consentForm = new ConsentForm.Builder(this, privacyUrl).withListener(new ConsentFormListener()
		{
			@Override
			public void onConsentFormLoaded()
			{
				// If showLoadedConsentForm finds no form, an error toast is shown, unless the screen
				// is finishing.
				if (!showLoadedConsentForm())
				{
					if (!isFinishing())
						Toast.makeText(SettingsActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onConsentFormOpened()
			{

			}

			@Override
			public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
			{
				// Only a user who has not chosen the ad-free option gets a consent status stored.
				if (!userPrefersAdFree)
				{
					switch (consentStatus)
					{
						case PERSONALIZED:
							setPersonalized();
							break;

						case NON_PERSONALIZED:
							setNonPersonalized();
							break;

						// An unknown status is stored as non-personalized, the same as an explicit
						// non-personalized choice.
						case UNKNOWN:
							setNonPersonalized();
							break;
					}
				}
			}

			@Override
			public void onConsentFormError(String errorDescription)
			{
				Toast.makeText(SettingsActivity.this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
			}
		}).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();

		// consentForm is assigned before this call, so callbacks that reach showLoadedConsentForm
		// find a non-null form.
		consentForm.load();
	}

	/**
	 * Returns false only when no form has been built; it still returns true when the activity is
	 * finishing and the form is not shown, so no error toast appears in that case.
	 */
	private boolean showLoadedConsentForm()
	{
		if (consentForm == null)
			return false;

		if (!isFinishing())
			consentForm.show();

		return true;
	}

	private void setNonPersonalized()
	{
		ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
	}

	private void setPersonalized()
	{
		ConsentInformation.getInstance(SettingsActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int buttonId)
	{
		// The group id picks which preference to write and the button id picks the value; a button
		// id that matches no branch writes nothing.
		if (radioGroup.getId() == R.id.imageRadioGroup)
		{
			if (buttonId == R.id.lowRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("image_output", 40).apply();

			else if (buttonId == R.id.highRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("image_output", 50).apply();

			else if (buttonId == R.id.bestRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("image_output", 60).apply();
		}
		else if (radioGroup.getId() == R.id.pdfRadioGroup)
		{
			if (buttonId == R.id.lowPdfRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("pdf_output", 40).apply();

			else if (buttonId == R.id.highPdfRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("pdf_output", 50).apply();

			else if (buttonId == R.id.bestPdfRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt("pdf_output", 60).apply();
		}
		else if (radioGroup.getId() == R.id.paperSizeRadioGroup)
		{
			if (buttonId == R.id.a4RadioButton)
				PrefsHelper.getAppPrefs(this).edit().putInt(AppConstants.paperSizeKey, 0).apply();

			else if (buttonId == R.id.letterRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt(AppConstants.paperSizeKey, 1).apply();

			else if (buttonId == R.id.legalRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putInt(AppConstants.paperSizeKey, 2).apply();
		}
		else if (radioGroup.getId() == R.id.viewTypeRadioGroup)
		{
			// These strings must match the "Edited" test in setupViews, which treats anything
			// else, such as "Recents", as the recent-photos option.
			if (buttonId == R.id.editPhotosRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putString("view_type", "Edited").apply();

			else if (buttonId == R.id.recentPhotosRadioBtn)
				PrefsHelper.getAppPrefs(this).edit().putString("view_type", "Recents").apply();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		setupViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item, including the toolbar's up arrow, closes the screen without checking the
		// item id.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
