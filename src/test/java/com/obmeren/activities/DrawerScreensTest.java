/*
 * Checks three small screens against files written by each test. The documents list filters the
 * Documents folder down to PDFs and opens one through a viewer intent with a read grant. The about
 * screen shows fixed texts. The image pager starts at the requested index. Each activity is built
 * with Robolectric only after the files it reads exist.
 */
package com.obmeren.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.camscanner.documents.R;
import com.obmeren.application.ScannerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    @Test
    public void documentsListsThePdfsAndOpensOneInAViewer() throws Exception {
        File docs = new File(ScannerApplication.rootPath, "Documents");
        docs.mkdirs();
        new File(docs, "Doc_1.pdf").createNewFile();
        // A non-PDF next to the PDF shows that the list filters by type; the count of 1 below
        // depends on it.
        new File(docs, "notes.txt").createNewFile();
        // Cleared before the activity starts so its content Uris are built against this test's
        // storage.
        MainActivityTest.clearFileProviderRoots();
        DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.documentsList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Doc_1.pdf", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.camscanner.documents.fileProvider", view.getData().getAuthority());
        // Masking out the other flags leaves only the read grant to compare.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With activity checking on, the viewer intent no longer resolves because nothing handles
        // it. The same click now ends in the no_app_found toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Rapid Scanner", ((TextView) activity.findViewById(R.id.appName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
    }

    @Test
    public void viewImagesStartsAtTheCurrentIndex() throws Exception {
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            images.add(file.getPath());
        }
        // Index 2 is the last of three images, so the pager must open on its final page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImagesActivity.class)
                .putExtra("images", images).putExtra("current_index", 2);
        ViewImagesActivity activity = Robolectric.buildActivity(ViewImagesActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.imagesPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
    }
}
