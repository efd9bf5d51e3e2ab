/*
 * Runs a purchase flow for the single product "com.rapidscanner.pro". onCreate first checks that
 * the billing service exists, then builds a BillingProcessor whose handler starts the purchase as
 * soon as onBillingInitialized fires. A completed purchase, or a restored history with at least
 * one owned product, sets purchaseKey in the shared prefs, starts MainActivity and closes this
 * screen. A billing error shows a toast and closes. onActivityResult hands purchase results to the
 * processor so these callbacks can run, and onDestroy releases the processor.
 */
package com.obmeren.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.camscanner.documents.R;
import com.obmeren.activities.MainActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

public class BillerActivity extends Activity {
    /**
     * Stays null when the service check in onCreate fails, which is why onDestroy tests it before
     * releasing.
     */
    BillingProcessor billing;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that billing.handleActivityResult does not consume (returns false) fall through to the default
        // Activity handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast(getString(R.string.iab_error));
            finish();
            // Returning here keeps a processor from being built for an activity that is already
            // finishing.
            return;
        }

        // Nothing is bought here; the handler below drives every later step, starting with
        // onBillingInitialized.
        billing = new BillingProcessor(this, getString(R.string.license_key), null, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                showToast(getString(R.string.unlock_message));
                // apply() writes to disk in the background, but later reads of the same prefs see
                // true at once.
                PrefsHelper.getAppPrefs(BillerActivity.this).edit().putBoolean(AppConstants.purchaseKey, true).apply();
                startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }

            @Override
            public void onBillingInitialized() {
                // The purchase screen's outcome comes back through onActivityResult and then
                // reaches onProductPurchased or onBillingError.
                billing.purchase(BillerActivity.this, "com.rapidscanner.pro");
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                showToast(getString(R.string.purchase_cancelled));
                finish();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Unlocks only when listOwnedProducts() returns at least one entry; an empty list leaves the
                // activity open.
                if (billing.listOwnedProducts().size() > 0) {
                    showToast(getString(R.string.unlock_message));
                    PrefsHelper.getAppPrefs(BillerActivity.this).edit().putBoolean(AppConstants.purchaseKey, true).apply();
                    startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // billing is null when onCreate returned early.
        if (billing != null)
            billing.release();
        super.onDestroy();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
