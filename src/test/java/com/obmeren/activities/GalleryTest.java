/*
 * Drives MainActivity's gallery through MainActivityTest's helpers, acting on grid tiles by
 * position. threeScans writes b.jpg, C.jpg and a.jpg with rising modification times. item re-lays
 * out the grid before taking a tile, and sheet long-presses a tile and picks a sheet option by
 * index. rename types into the latest dialog and presses a button, and confirm accepts the latest
 * alert. Each of these idles the main looper, so the list reflects the action before the next
 * assert.
 */
package com.obmeren.activities;

import static com.obmeren.activities.MainActivityTest.launch;
import static com.obmeren.activities.MainActivityTest.names;
import static com.obmeren.activities.MainActivityTest.scan;
import static com.obmeren.activities.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.camscanner.documents.R;
import com.obmeren.application.ScannerApplication;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void threeScans() throws Exception {
        // Background tasks run in line, their results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        scan("b.jpg", 1_000_000L);
        scan("C.jpg", 2_000_000L);
        // Times of 1,000,000, 2,000,000 and 3,000,000 ms make a.jpg newest and b.jpg oldest, so
        // name order and date order differ.
        scan("a.jpg", 3_000_000L);
    }

    private static View item(MainActivity activity, int index) {
        // Called only for its layout pass, so the grid's children match the current data before
        // one is taken by index.
        names(activity);
        return ((RecyclerView) activity.findViewById(R.id.galleryRecyclerView)).getChildAt(index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sheet(MainActivity activity, int index, int option) {
        item(activity, index).performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.mListViewItems);
        // As the tests below use them: option 0 opens, 1 renames, 2 shares and 3 deletes.
        options.performItemClick(null, option, 0);
        idle();
    }

    private static void rename(String name, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commonInput)).setText(name);
        dialog.findViewById(button).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sortOrdersSearchAndTheLongPressSheet() {
        MainActivity activity = start(null);
        // The default order is newest first by modification time.
        assertEquals("a.jpg,C.jpg,b.jpg", names(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_date_asc);
        assertEquals("b.jpg,C.jpg,a.jpg", names(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_name_asc);
        // Name order ignores case (a, b, C); a plain code-point sort would put C first.
        assertEquals("a.jpg,b.jpg,C.jpg", names(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_by_name_desc);
        assertEquals("C.jpg,b.jpg,a.jpg", names(activity));

        SearchView search = activity.findViewById(R.id.searchView);
        search.setQuery("B", false);
        // "B" matches b.jpg regardless of case, and sheet positions now index the filtered list,
        // so tile 0 is b.jpg.
        assertEquals("b.jpg", names(activity));
        sheet(activity, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("current_index", -1));
        assertEquals(new File(ScannerApplication.rootPath, "b.jpg").getPath(),
                ((ArrayList<?>) open.getSerializableExtra("images")).get(0));
        search.setQuery("", false);
        // Clearing the query restores the full list in the last chosen sort, name descending.
        assertEquals("C.jpg,b.jpg,a.jpg", names(activity));

        sheet(activity, 1, 1);
        rename("", R.id.renameTextView);
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        // The typed name gets the extension added, so "a" clashes with a.jpg; "receipt" below
        // becomes receipt.jpg.
        rename("a", R.id.renameTextView);
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        rename("receipt", R.id.renameTextView);
        assertFalse(new File(ScannerApplication.rootPath, "b.jpg").exists());
        assertTrue(new File(ScannerApplication.rootPath, "receipt.jpg").exists());
        // The renamed entry keeps its slot and is not re-sorted; a fresh name-descending sort
        // would put receipt.jpg first.
        assertEquals("C.jpg,receipt.jpg,a.jpg", names(activity));

        sheet(activity, 1, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("com.camscanner.documents.fileProvider",
                ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        sheet(activity, 0, 3);
        confirm();
        assertFalse(new File(ScannerApplication.rootPath, "C.jpg").exists());
        assertEquals("receipt.jpg,a.jpg", names(activity));
    }

    private static Toolbar bar(MainActivity activity) {
        return (Toolbar) ((ViewGroup) activity.findViewById(R.id.cabMain)).getChildAt(0);
    }

    private static int pdfPages(String name) throws Exception {
        try (PDDocument pdf = PDDocument.load(new File(ScannerApplication.rootPath, "Documents/" + name))) {
            return pdf.getNumberOfPages();
        }
    }

    @Test
    public void selectionBarMakesOnePdfSharesDeletesAndClears() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        for (int i = 0; i < 3; i++) {
            item(activity, i).performClick();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cabMain).getVisibility());
        assertEquals("3 selected", bar(activity).getTitle().toString());

        // Choosing list item 1 packs the three scans into two pages. The later run keeps the
        // default choice and gets one page per scan, 3 in all.
        bar(activity).getMenu().performIdentifierAction(R.id.pdf_cab, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        rename("double", R.id.renameTextView);
        assertEquals(2, pdfPages("double.pdf"));
        // Finishing the PDF clears the selection, which hides the bar.
        assertEquals(View.GONE, activity.findViewById(R.id.cabMain).getVisibility());

        for (int i = 0; i < 3; i++) {
            item(activity, i).performClick();
        }
        bar(activity).getMenu().performIdentifierAction(R.id.pdf_cab, 0);
        // Paused (app switched) while the PDF is made: it is still made and offered for renaming.
        List<Runnable> pending = new ArrayList<>();
        // Queues the PDF work so the pause lands before it runs.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        controller.pause();
        pending.forEach(Runnable::run);
        idle();
        controller.resume();
        // Back to inline tasks, so the rename's own work finishes inside rename.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rename("single", R.id.renameTextView);
        assertEquals(3, pdfPages("single.pdf"));
        // Two files in Documents means the second PDF did not replace the first.
        assertEquals(2, new File(ScannerApplication.rootPath, "Documents").list().length);

        item(activity, 0).performClick();
        bar(activity).getMenu().performIdentifierAction(R.id.share_cab, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Two Uris below means the single share cleared the selection; otherwise this tap would
        // deselect tile 0 and leave one item.
        item(activity, 0).performClick();
        item(activity, 2).performClick();
        bar(activity).getMenu().performIdentifierAction(R.id.share_cab, 0);
        Intent several = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        item(activity, 0).performClick();
        item(activity, 1).performClick();
        // In newest-first order tiles 0 and 1 are a.jpg and C.jpg, so confirming the delete leaves
        // only b.jpg.
        bar(activity).getMenu().performIdentifierAction(R.id.done, 0);
        confirm();
        assertEquals("b.jpg", names(activity));

        item(activity, 0).performClick();
        // Clicks each ImageButton child of the bar. Afterwards the bar is hidden, and sharing with
        // nothing selected starts no activity.
        for (int i = 0; i < bar(activity).getChildCount(); i++) {
            if (bar(activity).getChildAt(i) instanceof ImageButton) {
                bar(activity).getChildAt(i).performClick();
            }
        }
        assertEquals(View.GONE, activity.findViewById(R.id.cabMain).getVisibility());
        // Emptying the queue first makes the null check below reflect only this share.
        shadowOf(activity).clearNextStartedActivities();
        bar(activity).getMenu().performIdentifierAction(R.id.share_cab, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
