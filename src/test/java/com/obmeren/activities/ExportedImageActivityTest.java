/*
 * Exercises the screen that shows one exported scan. It covers loading the image, with fallbacks
 * for an undecodable file, and exporting it to a one-page PDF in Documents. It also covers
 * renaming or keeping that PDF, sharing and deleting the image, and the banner and interstitial
 * ads. jpeg writes a red test image, controller starts the activity on it, and select taps a
 * toolbar item by its title. controller and select idle the main looper so posted work has run
 * before the asserts. freshApp resets the static ad state and FileProvider roots before each test.
 */
package com.obmeren.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.camscanner.documents.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AdBannerManager;
import com.obmeren.utils.InterstitialAdManager;
import com.obmeren.utils.PrefsHelper;
import com.squareup.picasso.PicassoProvider;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportedImageActivityTest {

    @Before
    public void freshApp() throws Exception {
        // As after MainActivity's exit: the ad objects live in statics across screens and tests.
        AdBannerManager.destroy();
        InterstitialAdManager.releaseAd();
        MainActivityTest.clearFileProviderRoots();
    }

    private File jpeg(int w, int h) throws Exception {
        // Always the same name, so a second call overwrites the earlier file.
        File f = new File(ScannerApplication.rootPath, "Scanned_1.jpg");
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private ActivityController<ExportedImageActivity> controller(File f) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExportedImageActivity.class);
        // A null file leaves the extra out entirely; the missing-path test relies on this.
        if (f != null) i.putExtra("exported_image", f.getAbsolutePath());
        ActivityController<ExportedImageActivity> c = Robolectric.buildActivity(ExportedImageActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private void select(ExportedImageActivity a, String title) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Fires every item whose title equals the given text exactly; a title that doesn't match
        // selects nothing.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title)) a.onOptionsItemSelected(menu.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps PDF, runs the export task and returns the Doc_ file it wrote. */
    private File exportPdf(ExportedImageActivity a) {
        // Runs AsyncTask work inline on the caller, so the PDF already exists when select returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        select(a, "PDF");
        // Only Doc_ files are counted and exactly one must exist, so a leftover Doc_ export from
        // earlier in the same test fails the check.
        File[] docs = new File(ScannerApplication.rootPath, "Documents").listFiles((d, n) -> n.startsWith("Doc_"));
        assertEquals(1, docs.length);
        assertTrue(docs[0].getName().matches("Doc_\\d+\\.pdf"));
        return docs[0];
    }

    private void assertOpensPdf(ExportedImageActivity a, String name) {
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.camscanner.documents.fileProvider", view.getData().getAuthority());
        // Only the end of the path is checked, which ties the Uri to the Documents file whatever
        // the storage root is.
        assertTrue(view.getData().getPath().endsWith("/RapidScanner/Documents/" + name));
    }

    @Test
    public void showsTheImageOrClosesOnAMissingPath() throws Exception {
        ExportedImageActivity a = controller(jpeg(300, 200)).get();
        ImageView view = a.findViewById(R.id.exportedImageView);
        // A width of 300 shows the shown bitmap kept the file's full width.
        assertEquals(300, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        ExportedImageActivity missing = controller(null).get();
        assertEquals(a.getString(R.string.problem_scan_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void anUndecodableFileFallsBackThroughImageLoaderPicassoAndGlide() throws Exception {
        File bad = jpeg(1, 1);
        // Overwriting the 1x1 JPEG keeps the .jpg name but makes its bytes undecodable.
        java.nio.file.Files.write(bad.toPath(), "not an image".getBytes());
        // Android creates the manifest's providers at start; Robolectric only on demand.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ExportedImageActivity a = controller(bad).get();
        // The libraries work on their own threads; Picasso's batching waits on the looper clock.
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // showedToast searches every toast, because the decode error is no longer the latest once
        // the final error arrives.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.decode_error) + a.getString(R.string.trying_load)));
        assertEquals("Error occured while image loading.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void pdfHasOnePageOfThePaperSizeWithTheFittedImageAtThePdfQuality() throws Exception {
        File img = jpeg(600, 900);
        // The page asserts below tie paper_size 1 to Letter, and pdf_output 40 is the JPEG quality
        // checked in the image stream. With ask_rename_flag off, assertOpensPdf expects the viewer
        // to open straight after the export.
        PrefsHelper.getAppPrefs(RuntimeEnvironment.getApplication()).edit().putInt("paper_size", 1)
                .putInt("pdf_output", 40).putBoolean("ask_rename_flag", false).apply();
        ActivityController<ExportedImageActivity> c = controller(img);
        ExportedImageActivity a = c.get();
        File pdf = exportPdf(a);
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            assertEquals(612f, page.getMediaBox().getWidth(), 0f);  // Letter
            assertEquals(792f, page.getMediaBox().getHeight(), 0f);
            PDImageXObject image = (PDImageXObject) page.getResources()
                    .getXObject(page.getResources().getXObjectNames().iterator().next());
            ByteArrayOutputStream q40 = new ByteArrayOutputStream();
            BitmapFactory.decodeFile(img.getPath()).compress(Bitmap.CompressFormat.JPEG, 40, q40);
            // The embedded stream must equal the decoded source re-encoded at quality 40, byte for
            // byte. This shows the PDF holds a fresh JPEG at the pdf_output quality, not the
            // original file.
            assertArrayEquals(q40.toByteArray(), IOUtils.toByteArray(image.getCOSObject().createRawInputStream()));
            // 600x900 fits 612x792 as 528x792: centred across (x 42), 10 up and 20 shorter.
            String content = new String(IOUtils.toByteArray(page.getContents()));
            // The matrix reads width, 0, 0, height, x, y. The scale is 792 / 900 = 0.88, so 600
            // becomes 528, and (612 − 528) / 2 = 42.
            assertTrue(content, content.contains("528 0 0 772 42 10 cm"));
        }
        assertOpensPdf(a, pdf.getName());

        // Paused (app switched) while the export runs: the PDF is still made and opened.
        assertTrue(pdf.delete());
        List<Runnable> pending = new ArrayList<>();
        // Queues the task instead of running it, so the pause can fall between the tap and the
        // background work.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        select(a, "PDF");
        c.pause();
        // The queued work runs only after the pause; the idle then delivers its result to the
        // paused activity.
        pending.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensPdf(a, pdf.getParentFile().list()[0]);
    }

    @Test
    public void renameDialogRenamesIntoDocumentsAndCancelKeepsTheName() throws Exception {
        ExportedImageActivity a = controller(jpeg(300, 200)).get();
        File pdf = exportPdf(a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.commonInput);
        // The rename box starts with the generated name minus its .pdf extension.
        assertEquals(pdf.getName().replace(".pdf", ""), input.getText().toString());
        // The close icon empties the input. The enter_name toast and the dialog staying open then
        // show that an empty name is refused.
        dialog.findViewById(R.id.renameCloseIcon).performClick();
        dialog.findViewById(R.id.renameTextView).performClick();
        assertEquals(a.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText("Report");
        dialog.findViewById(R.id.renameTextView).performClick();
        assertFalse(dialog.isShowing());
        // Renaming moves the file: the old Doc_ name is gone and only Report.pdf remains.
        assertFalse(pdf.exists());
        assertTrue(new File(pdf.getParentFile(), "Report.pdf").exists());
        assertOpensPdf(a, "Report.pdf");

        // Cancel keeps the name; with no PDF viewer the store page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(store, market);
        File second = exportPdf(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTextView).performClick();
        assertTrue(second.exists());
        assertEquals(a.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        Intent last = null;
        // Drains every started intent and keeps the last one, the store page opened after the
        // no_app_found toast.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) last = i;
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"), last.getData());
    }

    @Test
    public void shareSendsTheImageAndDeleteRemovesItAndCloses() throws Exception {
        File img = jpeg(300, 200);
        ExportedImageActivity a = controller(img).get();
        select(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading through the app's own content resolver shows the shared Uri resolves to the
        // file; the byte count must equal its length.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals(img.length(), IOUtils.toByteArray(in).length);
        }

        select(a, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirmed delete before the file and the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(img.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bannerFollowsTheScreenAndNonPersonalizedConsentAddsNpa() throws Exception {
        // NON_PERSONALIZED consent is what the npa value of "1" checked below comes from.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        InterstitialAdManager.loadAd(RuntimeEnvironment.getApplication());
        ActivityController<ExportedImageActivity> c = controller(jpeg(300, 200));
        ViewGroup ads = c.get().findViewById(R.id.exportedAdsLayout);
        AdView banner = (AdView) ads.getChildAt(0);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(c.get().getString(R.string.admob_banner_id), banner.getAdUnitId());
        // adRequest is a private static of AdBannerManager, so it is read by reflection; it holds
        // the request the banner was loaded with.
        Field f = AdBannerManager.class.getDeclaredField("adRequest");
        f.setAccessible(true);
        assertEquals("1", ((AdRequest) f.get(null)).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // No ad network answers here: a failed load hides the area while it is shown.
        banner.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        assertEquals(View.GONE, ads.getVisibility());
        c.pause();
        // Pausing detaches the listener. Resuming reattaches it and shows the same banner instance
        // again, not a new one.
        assertNull(banner.getAdListener());
        c.resume();
        assertSame(banner, ads.getChildAt(0));
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertNotNull(banner.getAdListener());

        // Back shows no interstitial while none has loaded.
        c.get().onBackPressed();
        // A count of 0 plus no started activity shows that Back finished the screen directly.
        assertEquals(0, InterstitialAdManager.adShownCount);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertTrue(c.get().isFinishing());
    }
}
