// Stand-in for Google Play's in-app billing service (com.android.vending), which the host lacks.
// The anjlab billing library binds to it through the IInAppBillingService AIDL stub in its jar.
// It answers unpaid: nothing is owned and a purchase is refused (the user cancelled). Only
// recordPurchase, called by a test, makes it report a product as paid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7;

    private final ArrayList<String> owned = new ArrayList<>();

    /** For tests: the user has paid for productId. */
    public void recordPurchase(String productId) {
        owned.add(productId);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Play answers OK with a BUY_INTENT PendingIntent; this stub never does, giving
        // ITEM_ALREADY_OWNED for a recorded product and USER_CANCELED for any other.
        return response(owned.contains(sku) ? ITEM_ALREADY_OWNED : USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(OK);
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String sku : owned) {
                items.add(sku);
                // purchaseTime is the time of this call, not of recordPurchase.
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                        + "\",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}");
                // Play returns a signature for each purchase data string; here every one is empty.
                signatures.add("");
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Play consumes an owned purchase and answers OK; here consuming always fails with
        // ITEM_UNAVAILABLE.
        return ITEM_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }
}
