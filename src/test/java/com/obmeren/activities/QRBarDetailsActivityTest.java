/*
 * Starts the details screen with a format and a decoded text in its intent and checks the two
 * labels built from them. It then selects a menu item with id 0 and reads the primary clip back
 * from the clipboard, expecting that selection to have copied the scanned text.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.camscanner.documents.R;
import com.obmeren.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class QRBarDetailsActivityTest {

    @Test
    public void showsFormatAndTextAndCopiesTheText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRBarDetailsActivity.class)
                .putExtra(AppConstants.scanCodeTypeKey, "QR_CODE")
                .putExtra(AppConstants.scanResultKey, "hello scanner");
        QRBarDetailsActivity activity = Robolectric.buildActivity(QRBarDetailsActivity.class, intent).setup().get();

        assertEquals("Format: QR_CODE",
                ((TextView) activity.findViewById(R.id.scanCodeTypeTV)).getText().toString());
        assertEquals("Data: hello scanner",
                ((TextView) activity.findViewById(R.id.scanResultTV)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Item 0 of the primary clip holds the text the activity placed there.
        assertEquals("hello scanner", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
