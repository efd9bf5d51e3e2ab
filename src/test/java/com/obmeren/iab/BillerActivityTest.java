package com.obmeren.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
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

    /** Installs the billing stand-in as the host's Play billing service. */
    static PlayBillingService installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage(PlayBillingService.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PlayBillingService.PACKAGE;
        info.serviceInfo.name = PlayBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayBillingService service = new PlayBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()), service);
        return service;
    }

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
    public void unpaidPurchaseIsCancelledAndPaidOneUnlocksPro() throws Exception {
        PlayBillingService billing = installBilling();
        BillerActivity activity = goPro();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsHelper.getAppPrefs(activity).getBoolean(AppConstants.purchaseKey, false));

        billing.recordPurchase("com.rapidscanner.pro");
        activity = goPro();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.unlock_message), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefsHelper.getAppPrefs(activity).getBoolean(AppConstants.purchaseKey, false));
    }
}
