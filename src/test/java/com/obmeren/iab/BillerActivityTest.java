/*
 * Runs the buy-pro screen against the billing library and checks how it ends. With billing
 * unavailable, it shows an error toast and finishes. With a recorded purchase, it shows the unlock
 * toast, stores the purchase flag and finishes. goPro builds the activity and waits for it to
 * finish.
 */
package com.obmeren.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmeren.StartProgram;
import com.camscanner.documents.R;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillerActivityTest {

    private BillerActivity goPro() throws InterruptedException {
        BillerActivity activity = Robolectric.buildActivity(BillerActivity.class).setup().get();
        // The library restores the purchase history in an AsyncTask before it reports back.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void withoutPlayBillingItReportsIabErrorAndCloses() throws Exception {
        assertTrue(goPro().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.iab_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseTheStoreReportsUnlocksPro() throws Exception {
        // Unpaid (the stand-in's answer) is tested through the drawer in MainActivityTest.
        StartProgram.installBilling().recordPurchase("com.rapidscanner.pro");
        BillerActivity activity = goPro();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.unlock_message), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefsHelper.getAppPrefs(activity).getBoolean(AppConstants.purchaseKey, false));
    }
}
