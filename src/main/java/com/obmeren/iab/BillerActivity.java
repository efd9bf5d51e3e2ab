package com.obmeren.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import c.b.a.a.a.c_2;
import c.b.a.a.a.h;

import com.camscanner.documents.R;
import com.obmeren.activities.MainActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PrefsHelper;

public class BillerActivity extends Activity {
    c_2 billing;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that billing.a does not consume (returns false) fall through to the default
        // Activity handling.
        if (!billing.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails the activity finishes before billing is assigned, so billing stays
        // null; onDestroy checks for that.
        if (!c_2.a(this)) {
            showToast(getString(R.string.iab_error));
            finish();
            return;
        }

        billing = new c_2(this, getString(R.string.license_key), null, new c_2.c_3() {
            @Override
            public void a(String productId, h details) {
                showToast(getString(R.string.unlock_message));
                // apply() writes asynchronously, but the in-memory prefs change at once, so
                // MainActivity reads the new flag on start.
                PrefsHelper.getAppPrefs(BillerActivity.this).edit().putBoolean(AppConstants.purchaseKey, true).apply();
                // CLEAR_TASK with NEW_TASK from the activity flags starts MainActivity as the task
                // root, so Back cannot return here.
                startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }

            @Override
            public void b() {
                billing.a(BillerActivity.this, "com.rapidscanner.pro");
            }

            @Override
            public void a(int errorCode, Throwable error) {
                showToast(getString(R.string.purchase_cancelled));
                finish();
            }

            @Override
            public void a() {
                // Unlocks only when d() returns at least one entry; an empty list leaves the
                // activity open.
                if (billing.d().size() > 0) {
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
        if (billing != null)
            billing.f();
        super.onDestroy();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
