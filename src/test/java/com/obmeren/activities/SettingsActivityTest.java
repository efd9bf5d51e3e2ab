/*
 * Exercises the settings screen through its views and the preferences from PrefsHelper. The first
 * test flips radio buttons and check boxes, asserts the matching preference values were written at
 * once, then builds a second activity and checks that it shows those choices. The consent tests
 * click the consent link, answer the dialog and read the consent status. They also check that the
 * link is hidden when the purchase flag is stored before start.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call builds and resumes a fresh activity; the stored preferences carry over between
     * calls within a test, which the reopen check uses.
     */
    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void eachChoiceIsStoredAtOnceAndShownOnReopen() {
        SettingsActivity activity = start();
        ((RadioButton) activity.findViewById(R.id.bestRadioBtn)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.lowPdfRadioBtn)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.legalRadioBtn)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.recentPhotosRadioBtn)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.paperMarginsCheckBox)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.keepScreenOnCB)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.enableSoundCB)).setChecked(false);

        // Read with no pause or save step, so each change must have been written as soon as the
        // box or button changed.
        SharedPreferences prefs = PrefsHelper.getAppPrefs(activity);
        // Each getter's default differs from the expected value (0, null, or the opposite
        // boolean), so a value that was never written fails its check.
        assertEquals(60, prefs.getInt("image_output", 0));
        assertEquals(40, prefs.getInt("pdf_output", 0));
        assertEquals(2, prefs.getInt(AppConstants.paperSizeKey, 0));
        assertEquals("Recents", prefs.getString("view_type", null));
        assertFalse(prefs.getBoolean(AppConstants.paperMarginsKey, true));
        assertTrue(prefs.getBoolean(AppConstants.keepScreenOnKey, false));
        assertFalse(prefs.getBoolean(AppConstants.enableSoundKey, true));

        SettingsActivity reopened = start();
        assertTrue(((RadioButton) reopened.findViewById(R.id.bestRadioBtn)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.lowPdfRadioBtn)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.legalRadioBtn)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.recentPhotosRadioBtn)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.paperMarginsCheckBox)).isChecked());
        // askRenameCheckBox was never touched, so this checks its state when no choice for it was
        // stored.
        assertTrue(((CheckBox) reopened.findViewById(R.id.askRenameCheckBox)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.keepScreenOnCB)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.enableSoundCB)).isChecked());
    }

    @Test
    public void consentFormAnswerSetsTheConsentStatus() {
        SettingsActivity activity = start();
        // The consent row shows while no purchase is stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.consentLayout).getVisibility());

        activity.findViewById(R.id.adsConsentTV).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer must give non-personalised ads and the positive one personalised;
        // idling the main looper lets any posted work finish before the status is read.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());

        // The form can be opened again from the same activity to change the answer; the latest
        // dialog is the new one.
        activity.findViewById(R.id.adsConsentTV).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    @Test
    public void consentLinkIsHiddenOncePurchased() {
        // Stored before start because the visibility is checked right after the activity is
        // created.
        PrefsHelper.getAppPrefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConstants.purchaseKey, true).apply();
        assertEquals(View.GONE, start().findViewById(R.id.consentLayout).getVisibility());
    }
}
