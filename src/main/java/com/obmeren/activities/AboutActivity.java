/*
 * Shows the application label and version name, both read from the package manager when the screen
 * is created; any toolbar or options item closes the screen.
 */
package com.obmeren.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.camscanner.documents.R;

/**
 * The app's name and version, as the package manager knows them.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.appName)).setText(getApplicationInfo().loadLabel(pm));
        // Looking up the app's own package throws a checked exception, so it must be caught; if it
        // fires, the version view keeps its layout text.
        try {
            ((TextView) findViewById(R.id.appVersion)).setText(
                    "Version " + pm.getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item finishes the activity, not only the up arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
