/*
 * Lists the files directly under ScannerApplication.rootPath in a two-column drag-select grid and
 * runs open, rename, share, delete and PDF export on single items or on a multi-selection. Two
 * path lists are shared state: imagePaths holds the sorted listing from refreshFileList, and
 * filteredPaths holds search matches while isFiltering is true. Every action turns adapter
 * positions back into paths through whichever list is active at that moment. PDF export takes the
 * selection from the page-choice dialog. On Android Q and later it runs PdfCreateTask, which draws
 * pages with PDFBox in writePdfPages off the UI thread; on older versions buildPdf writes the file
 * with the com.lowagie Document API on the calling thread. Deletion goes through confirmDelete and
 * then DeleteTask, which prunes both lists once the files are removed.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.ui.adapters.ImageGridAdapter;
import app.ui.listeners.ActionListener;
import app.ui.listeners.GalleryItemListener;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.camscanner.documents.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.obmeren.activities.MainActivity;
import com.obmeren.activities.ViewImagesActivity;
import com.obmeren.application.ScannerApplication;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.GridSpacingItemDecoration;
import com.obmeren.utils.PrefsHelper;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Grid of images from ScannerApplication.rootPath with sorting, search, drag multi-select,
 * rename, share, delete and PDF export. Serves as MainActivity's action-mode listener between
 * onResume and onStop.
 */
public class GalleryFragment extends Fragment
    implements GalleryItemListener, DragSelectRecyclerViewAdapter.SelectionListener, ActionListener {

  /**
   * Static, so every instance shares it; in this class it is only ever set to false, in onPause
   * and cancelSelection.
   */
  public static boolean isSelecting = false;

  private DragSelectRecyclerView recyclerView;
  private ImageGridAdapter adapter;
  /**
   * Unfiltered listing rebuilt by refreshFileList and handed to the unfiltered ImageGridAdapter;
   * each change here is followed by notifyDataSetChanged so the grid matches.
   */
  private ArrayList<String> imagePaths = new ArrayList<String>();
  /**
   * Search matches kept in the same order as imagePaths; cleared and refilled on every non-empty
   * query and only read while isFiltering is true.
   */
  private ArrayList<String> filteredPaths = new ArrayList<>();
  /**
   * True between onResume and onPause; buildPdf reads it to decide between showing the rename
   * dialog and opening the PDF directly.
   */
  private boolean isResumed = false;
  /**
   * Set while an export is underway so showPdfOptions refuses to start a second one.
   */
  private boolean isGeneratingPdf = false;
  /**
   * Newest export task; it is replaced on each Q-and-later export and cancelled in onDestroy.
   */
  private PdfCreateTask pdfTask;
  private ProgressDialog progressDialog;
  /**
   * Holds one of "date_asc", "date_desc", "name_asc" or "name_desc"; the date orders sort File
   * objects before filtering, and the name orders sort the path strings after it.
   */
  private String sortOrder = "date_desc";
  /**
   * Decides whether adapter positions index filteredPaths or imagePaths; the search listener sets
   * it and onClose resets it.
   */
  private boolean isFiltering = false;

  private View bottomSheetView;
  private BottomSheetBehavior bottomSheetBehavior;
  private BottomSheetDialog sheetDialog;
  private ArrayList<String> sheetOptions = new ArrayList<String>();
  private TextView noDataTextView;
  private DeleteTask deleteTask;
  private LinearLayout instructionsLayout;
  /**
   * Chosen in the page-choice dialog and read by both buildPdf and writePdfPages; showPdfOptions
   * resets it to false before the dialog appears.
   */
  private boolean isDoublePage = false;

  /**
   * Shows the single/double layout choice. On Ok it resolves the selected indices into paths,
   * clears the selection and starts the export that fits the OS version.
   */
  public void showPageChoiceDialog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setTitle(R.string.page_choice);
    // Index 0 is preselected, which matches the false value showPdfOptions has just set, so
    // pressing Ok without touching the list exports single pages.
    alertDialogBuilder.setSingleChoiceItems(R.array.page_choices, 0,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                isDoublePage = false;
                break;
              case 1:
                isDoublePage = true;
                break;
            }
          }
        });
    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // The indices belong to the list currently bound to the adapter, so they must be resolved
        // through filteredPaths while searching; using imagePaths there would export the wrong
        // files.
        Integer[] indices = adapter.getSelectedIndices();
        ArrayList<String> images = new ArrayList<String>();
        for (int i = 0; i < indices.length; i++) {
          if (isFiltering) {
            images.add(filteredPaths.get(indices[i].intValue()));
          } else {
            images.add(imagePaths.get(indices[i].intValue()));
          }
        }
        // Clearing is safe at this point because the paths have already been copied into images.
        adapter.clearSelected();
        // On Q and later the work runs in an AsyncTask off the UI thread; below Q, buildPdf runs
        // inline on the UI thread inside this click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // The earlier task is cancelled and dropped so pdfTask always refers to the newest
          // export, which is the one onDestroy cancels.
          if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
          }
          pdfTask = new PdfCreateTask(images);
          pdfTask.execute();
        } else {
          buildPdf(images);
        }
      }
    });
    alertDialogBuilder.setNegativeButton("Cancel", null);
    alertDialogBuilder.show();
  }

  private void openPdf(String filePath) {
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(getActivity(),
            "com.camscanner.documents.fileProvider", new File(filePath));
        intent.setDataAndType(uri, "application/pdf");
      } else {
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
      }
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getActivity(), getString(R.string.no_app_found), Toast.LENGTH_LONG).show();
      openPdfReaderStore();
    }
  }

  /**
   * Tries the market: scheme first, which needs a store app; if none resolves, it falls back to
   * the same listing as an https page.
   */
  private void openPdfReaderStore() {
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
          "https://play.google.com/store/apps/details?id=com.adobe.reader")));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    isResumed = false;
    // Selection and the static flag are cleared whenever the fragment leaves the foreground. A
    // running PDF task goes on, so its result is still shown; it stops in onDestroy.
    adapter.clearSelected();
    isSelecting = false;
  }

  /**
   * Only the PDF task is cancelled here; the delete task is cancelled earlier, in onStop.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (pdfTask != null) {
      pdfTask.cancel(true);
    }
  }

  /**
   * Registers as MainActivity's action-mode listener and rebuilds the listing, because files may
   * have changed while away. The cast requires the host to be MainActivity.
   */
  @Override
  public void onResume() {
    super.onResume();
    isResumed = true;
    ((MainActivity)getActivity()).setCabListener(this);
    // refreshFileList does not notify the adapter when it finds nothing, so clearing and notifying
    // here first keeps the grid from holding stale rows.
    if (imagePaths.size() != 0) {
      imagePaths.clear();
      adapter.notifyDataSetChanged();
    }
    refreshFileList();
    // The hint appears only with at least two files and only until closeTextView has stored the
    // instructions key as true.
    if (imagePaths.size() > 1
        && !PrefsHelper.getAppPrefs(getActivity()).getBoolean(AppConstants.instructionsKey, false)) {
      instructionsLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Unregisters before the activity can call back into a stopped fragment. A cancelled AsyncTask
   * skips onPostExecute, so the lists are not pruned, but the next onResume rebuilds them from
   * disk.
   */
  @Override
  public void onStop() {
    super.onStop();
    ((MainActivity)getActivity()).clearCabListener();
    if (deleteTask != null) {
      deleteTask.cancel(true);
    }
  }

  /**
   * Saves the adapter's selection; initViews restores it into the new adapter.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    adapter.saveInstanceState(outState);
  }

  /**
   * Rebuilds imagePaths from the directory and switches between the grid and the no-data view.
   * listFiles returns null when the folder is missing or unreadable; the list then stays empty and
   * the no-data view is shown.
   */
  private void refreshFileList() {
    imagePaths.clear();
    File[] files = new File(ScannerApplication.rootPath).listFiles();
    if (files != null) {
      // Example: files modified at times 100 and 200 come out 100 first under date_asc and 200
      // first under date_desc; the name orders leave this array unsorted.
      if (sortOrder.equals("date_asc")) {
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
      } else if (sortOrder.equals("date_desc")) {
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
      }
      for (int i = 0; i < files.length; i++) {
        // This is a substring test on the whole absolute path, so it skips the Documents output
        // folder and also any file whose name contains either word.
        if(!files[i].getAbsolutePath().contains("Documents") && !files[i].getAbsolutePath().contains("ScanCaptured")) {
          imagePaths.add(files[i].getAbsolutePath());
        }
      }
    }
    // Name orders run on the filtered path strings; name_desc sorts ascending and then reverses
    // the result.
    if (sortOrder.equals("name_asc") || sortOrder.equals("name_desc")) {
      Collections.sort(imagePaths, nameComparator);
      if (sortOrder.equals("name_desc")) {
        Collections.reverse(imagePaths);
      }
    }
    // In the empty case the grid is hidden without a notify; callers that cleared the list
    // beforehand have already notified.
    if (imagePaths.size() == 0) {
      noDataTextView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      adapter.notifyDataSetChanged();
      recyclerView.setVisibility(View.VISIBLE);
      noDataTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Renames the image at an adapter position of the active list. The field is prefilled with the
   * name up to its first dot, so "scan.page.jpg" shows "scan".
   */
  private void showRenameDialogAt(final int position, boolean isPdf) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    View view = View.inflate(getActivity(), R.layout.common_popup, null);
    dialog.setContentView(view);
    final EditText nameET = view.findViewById(R.id.commonInput);
    final ImageView cancelIcon = view.findViewById(R.id.renameCloseIcon);
    final File file;
    if (isFiltering) {
      file = new File(filteredPaths.get(position));
    } else {
      file = new File(imagePaths.get(position));
    }
    if (file.exists()) {
      nameET.setText(file.getName().substring(0, file.getName().indexOf(".")));
      nameET.setSelection(nameET.getText().length());
    }
    // Shows the clear icon only while the field has text.
    nameET.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s.toString())) {
          cancelIcon.setVisibility(View.GONE);
        } else {
          cancelIcon.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    view.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (TextUtils.isEmpty(nameET.getText().toString())) {
          Toast.makeText(getActivity(), getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
        } else {
          try {
            // The path is looked up again at click time against whichever list is active then.
            final File file;
            if (isFiltering) {
              file = new File(filteredPaths.get(position));
            } else {
              file = new File(imagePaths.get(position));
            }
            if (file.exists()) {
              // The target is built from the external storage root plus a fixed folder name, not
              // from the source file's own folder.
              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RapidScanner";
              String name = nameET.getText().toString();
              // The suffix check is case-sensitive: "photo" and "photo.JPG" become "photo.jpg" and
              // "photo.JPG.jpg", while "photo.jpg" is kept as is.
              if (!name.endsWith(".jpg")) {
                name = name + ".jpg";
              }
              File toFile = new File(path + "/" + name);
              // On a name clash only a toast is shown and the dialog stays open, so another name
              // can be tried.
              if (toFile.exists()) {
                Toast.makeText(getActivity(), getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
              } else {
                // File.renameTo reports failure through its return value rather than by throwing.
                boolean renameTo = file.renameTo(toFile);
                if (renameTo) {
                  AppConstants.notifyMediaScanner(getActivity(), toFile);
                  // While searching, position refers to filteredPaths, so the old path is first
                  // found in imagePaths by value; both lists then get the new path and stay in
                  // step.
                  if (isFiltering) {
                    int index = imagePaths.indexOf(filteredPaths.get(position));
                    imagePaths.set(index, toFile.getAbsolutePath().toString());
                    filteredPaths.set(position, toFile.getAbsolutePath().toString());
                  } else {
                    imagePaths.set(position, toFile.getAbsolutePath().toString());
                  }
                  adapter.notifyDataSetChanged();
                } else {
                  Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
              }
            } else {
              dialog.dismiss();
            }
          } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
          }
        }
      }
    });
    view.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    cancelIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        nameET.setText("");
      }
    });
    dialog.show();
  }

  /**
   * Offered after a PDF export. Renames the generated file into the Documents subfolder of the
   * fixed external folder, adding ".pdf" when missing, and then opens it.
   */
  private void showRenameDialog(final View rootView, final String filePath) {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    View view = View.inflate(getActivity(), R.layout.common_popup, null);
    dialog.setContentView(view);
    final EditText nameET = view.findViewById(R.id.commonInput);
    final ImageView cancelIcon = view.findViewById(R.id.renameCloseIcon);
    final File file = new File(filePath);
    if (file.exists()) {
      nameET.setText(file.getName().substring(0, file.getName().indexOf(".")));
      nameET.setSelection(nameET.getText().length());
    }
    nameET.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s.toString())) {
          cancelIcon.setVisibility(View.GONE);
        } else {
          cancelIcon.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    view.findViewById(R.id.renameTextView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (TextUtils.isEmpty(nameET.getText().toString())) {
          Toast.makeText(getActivity(), R.string.enter_name, Toast.LENGTH_SHORT).show();
        } else {
          try {
            // No clash check is made here, unlike the image rename; success is judged only by
            // renameTo's result.
            if (file.exists()) {
              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                  + "RapidScanner/Documents";
              String name = nameET.getText().toString();
              if (!name.endsWith(".pdf")) {
                name = name + ".pdf";
              }
              File toFile = new File(path + "/" + name);
              boolean renameTo = file.renameTo(toFile);
              if (renameTo) {
                AppConstants.notifyMediaScanner(getActivity(), toFile);
                Toast.makeText(getActivity(),
                    getString(R.string.pdf_saved) + toFile.getAbsolutePath().toString(), Toast.LENGTH_SHORT)
                    .show();
                openPdf(toFile.getAbsolutePath().toString());
              } else {
                Toast.makeText(getActivity(), getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
              }
            }
            // The dialog closes whether or not the source file still exists.
            dialog.dismiss();
          } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
          }
        }
      }
    });
    // Cancel keeps the generated name, but the saved-path toast and the viewer still follow.
    view.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(getActivity(), getString(R.string.pdf_saved) + file.getAbsolutePath().toString(),
            Toast.LENGTH_SHORT).show();
        openPdf(file.getAbsolutePath().toString());
        dialog.dismiss();
      }
    });
    cancelIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        nameET.setText("");
      }
    });
    dialog.show();
  }

  /**
   * Clears the selection, maps the menu id to a sort order and reloads the list. Other ids leave
   * sortOrder unchanged but still trigger a reload.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Failures from clearSelected are swallowed so a sort change always goes ahead.
    try {
      adapter.clearSelected();
    } catch (Exception ignored) {
    }
    if (item.getItemId() == R.id.sort_by_date_asc) {
      sortOrder = "date_asc";
    } else if (item.getItemId() == R.id.sort_by_date_desc) {
      sortOrder = "date_desc";
    } else if (item.getItemId() == R.id.sort_by_name_asc) {
      sortOrder = "name_asc";
    } else if (item.getItemId() == R.id.sort_by_name_desc) {
      sortOrder = "name_desc";
    }
    if (imagePaths.size() != 0) {
      imagePaths.clear();
      adapter.notifyDataSetChanged();
    }
    // Invalidating the menu makes onPrepareOptionsMenu run again, so the check mark follows the
    // new order.
    getActivity().invalidateOptionsMenu();
    refreshFileList();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Marks the item that matches sortOrder; it runs each time the menu is prepared, including after
   * invalidateOptionsMenu.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (sortOrder.equals("date_asc")) {
      menu.findItem(R.id.sort_by_date_asc).setChecked(true);
    } else if (sortOrder.equals("date_desc")) {
      menu.findItem(R.id.sort_by_date_desc).setChecked(true);
    } else if (sortOrder.equals("name_asc")) {
      menu.findItem(R.id.sort_by_name_asc).setChecked(true);
    } else if (sortOrder.equals("name_desc")) {
      menu.findItem(R.id.sort_by_name_desc).setChecked(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = View.inflate(getActivity(), R.layout.gallery_screen, null);
    initViews(rootView, savedInstanceState);
    // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
    // fragment.
    setHasOptionsMenu(true);
    return rootView;
  }

  /**
   * Builds the shared progress dialog, sets up the grid and its adapter, and installs the search
   * listeners on MainActivity's SearchView. Those listeners replace any set on that view before.
   */
  private void initViews(View rootView, Bundle savedInstanceState) {
    // PdfCreateTask shows and dismisses this same dialog, and buildPdf dismisses it if it is
    // showing.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.gen_pdf));
    progressDialog.setCanceledOnTouchOutside(false);
    recyclerView = rootView.findViewById(R.id.galleryRecyclerView);
    bottomSheetView = rootView.findViewById(R.id.bottom_sheet);
    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
    noDataTextView = rootView.findViewById(R.id.noDataFoundTextView);
    instructionsLayout = rootView.findViewById(R.id.instructionsLayout);
    recyclerView.setHasFixedSize(true);
    // The span count of 2 here must match the 2 given to GridSpacingItemDecoration, or the spacing
    // is computed for the wrong column count.
    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
    int spacingPx = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
    recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingPx, true, 0));
    recyclerView.setLayoutManager(layoutManager);

    adapter = new ImageGridAdapter(getActivity(), imagePaths);
    // Restoring before the adapter is attached lets a selection saved in onSaveInstanceState
    // reappear after recreation.
    adapter.restoreInstanceState(savedInstanceState);
    adapter.setSelectionListener(this);
    adapter.setItemListener(this);

    recyclerView.setAdapter(adapter);
    rootView.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Persisting the flag stops onResume from showing the hint again.
        PrefsHelper.getAppPrefs(getActivity()).edit().putBoolean(AppConstants.instructionsKey, true).apply();
        instructionsLayout.setVisibility(View.GONE);
      }
    });
    ((MainActivity)getActivity()).getSearchView().setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity)getActivity()).hideHomeTitle();
      }
    });
    ((MainActivity)getActivity()).getSearchView()
        .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

          @Override
          public boolean onQueryTextSubmit(String query) {
            return false;
          }

          // Each change builds a fresh adapter over imagePaths or filteredPaths instead of
          // filtering in place, so any earlier selection is dropped. Matching is a
          // case-insensitive substring test on the last path segment: the query "Scan" matches
          // "/x/myscan_1.jpg".
          @Override
          public boolean onQueryTextChange(String query) {
            try {
              adapter.clearSelected();
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(query)) {
              isFiltering = false;
              adapter = new ImageGridAdapter(getActivity(), imagePaths);
              adapter.setSelectionListener(GalleryFragment.this);
              adapter.setItemListener(GalleryFragment.this);
              recyclerView.setAdapter(adapter);
              if (imagePaths.size() > 0) {
                noDataTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
              } else {
                noDataTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
              }

            } else {
              isFiltering = true;
              filteredPaths.clear();
              for (int i = 0; i < imagePaths.size(); i++) {
                String text = imagePaths.get(i).substring(imagePaths.get(i).lastIndexOf("/") + 1)
                    .toLowerCase();
                if (text.contains(query.toString().toLowerCase())) {
                  filteredPaths.add(imagePaths.get(i));

                }
              }
              if (filteredPaths.size() > 0) {
                // removeDuplicates drops repeats from filteredPaths in place through the list's
                // iterator.
                removeDuplicates(filteredPaths);
                noDataTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
              } else {
                noDataTextView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
              }
              // An adapter is bound even when there are no matches, so the later index lookups
              // still run against filteredPaths.
              adapter = new ImageGridAdapter(getActivity(), filteredPaths);
              adapter.setSelectionListener(GalleryFragment.this);
              adapter.setItemListener(GalleryFragment.this);
              recyclerView.setAdapter(adapter);
            }
            return false;
          }
        });
    ((MainActivity)getActivity()).getSearchView().setOnCloseListener(new SearchView.OnCloseListener() {

      // Returning false lets SearchView carry out its default close handling after the flag and
      // selection are reset.
      @Override
      public boolean onClose() {
        isFiltering = false;
        adapter.clearSelected();
        ((MainActivity)getActivity()).showHomeTitle();
        return false;
      }
    });
  }

  /**
   * Keeps the first occurrence of each string: later repeats are removed from the given list
   * through its iterator, and the unique items are also collected into a new list in the same
   * order. Example: [a, b, a, c] leaves the input as [a, b, c] and returns [a, b, c]. The list's
   * iterator must support remove.
   */
  public ArrayList<String> removeDuplicates(List<String> list) {

    Set<String> set = new HashSet<String>();
    ArrayList<String> newList = new ArrayList<String>();

    Iterator<String> iter = list.iterator();
    while (iter.hasNext()) {
      String str = iter.next();

      if (set.contains(str)) {
        iter.remove();
      } else {
        set.add(str);
        newList.add(str);
      }
    }

    return newList;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.gallery_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Toggles the item and starts drag selection anchored at that position, so a drag extends the
   * range from there.
   */
  @Override
  public void selectItem(int position) {
    adapter.toggleSelected(position);
    recyclerView.setDragSelectActive(true, position);
  }

  /**
   * Resolves the selected indices into paths now, because the delete itself runs later, only after
   * the Yes in confirmDelete. The selection is cleared even when no dialog is shown.
   */
  @Override
  public void deleteSelected() {
    Integer[] indices = adapter.getSelectedIndices();
    if (indices != null && indices.length > 0) {
      String[] paths = new String[indices.length];
      for (int i = 0; i < indices.length; i++) {
        if (isFiltering) {
          paths[i] = filteredPaths.get(indices[i]);
        } else {
          paths[i] = imagePaths.get(indices[i]);
        }
      }
      if (!getActivity().isFinishing()) {
        confirmDelete(paths);
      }
    }
    adapter.clearSelected();
  }

  /**
   * Passes the running count of selected items to MainActivity.
   */
  @Override
  public void onDragSelectionChanged(int totalSelected) {
    ((MainActivity)getActivity()).updateActionMode(totalSelected);
  }

  /**
   * Builds the confirmation text from the count, for example delete_mul + "3" + scans_ques for
   * three paths and the scan_ques form for one. Only Yes starts DeleteTask; No just closes the
   * dialog.
   */
  private void confirmDelete(final String[] paths) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
    alertDialog.setMessage(
        getString(R.string.delete_mul) + paths.length + (paths.length > 1 ? getString(R.string.scans_ques)
            : getString(R.string.scan_ques)));
    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Replaces the field, so onStop can cancel only the most recent delete.
        deleteTask = new DeleteTask(paths);
        deleteTask.execute();
      }
    });
    alertDialog.setNeutralButton(getString(R.string.no), null);
    alertDialog.show();
  }

  /**
   * Sends all the images in one ACTION_SEND_MULTIPLE intent, using FileProvider content URIs from
   * N on and file URIs below that.
   */
  private void shareMultiple(ArrayList<String> images) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("image/jpeg");
    ArrayList<Uri> imageUris = new ArrayList<Uri>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      for (String image : images) {
        File file = new File(image);
        Uri uri = FileProvider.getUriForFile(getActivity(),
            "com.camscanner.documents.fileProvider", file);
        imageUris.add(uri);
      }
    } else {
      for (String image : images) {
        File file = new File(image);
        Uri uri = Uri.fromFile(file);
        imageUris.add(uri);
      }
    }
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
    startActivity(intent);
  }

  /**
   * Shares one image through a chooser; the URI choice follows the same version rule as
   * shareMultiple.
   */
  private void shareImage(String imagePath) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/jpeg");
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      File file = new File(imagePath);
      uri = FileProvider.getUriForFile(getActivity(),
          "com.camscanner.documents.fileProvider", file);
    } else {
      File file = new File(imagePath);
      uri = Uri.fromFile(file);
    }
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
  }

  /**
   * Shares a PDF through a chooser; any exception, such as having no receiving app, becomes a
   * toast unless the activity is finishing.
   */
  private void sharePdf(String path) {
    try {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("application/pdf");
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        File file = new File(path);
        uri = FileProvider.getUriForFile(getActivity(),
          "com.camscanner.documents.fileProvider", file);
      } else {
        File file = new File(path);
        uri = Uri.fromFile(file);
      }
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    } catch (Exception e) {
      if (!getActivity().isFinishing()) {
        Toast.makeText(getActivity(), R.string.no_app_share, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * The options list is filled once, on first use. Its order (open, rename, share, delete) must
   * match sheetIcons and the index branches in showItemSheet.
   */
  @Override
  public void onItemLongPress(int position) {
    if (sheetOptions.size() == 0) {
      sheetOptions.add(getString(R.string.open));
      sheetOptions.add(getString(R.string.rename));
      sheetOptions.add(getString(R.string.share));
      sheetOptions.add(getString(R.string.delete));
    }
    showItemSheet(position);
  }

  /**
   * Collapses the inline bottom sheet and shows a BottomSheetDialog for one item. The title is the
   * file name between the last slash and the last dot; if that fails, for example on a name with
   * no dot, the title keeps its layout default.
   */
  private void showItemSheet(final int position) {
    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    sheetDialog = new BottomSheetDialog(getActivity());
    View sheetView = View.inflate(getActivity(), R.layout.sheet, null);
    TextView titleTV = sheetView.findViewById(R.id.titleTV);
    try {
      List<String> paths = isFiltering ? filteredPaths : imagePaths;
      String fileName = paths.get(position).substring(
          paths.get(position).lastIndexOf("/") + 1, paths.get(position).lastIndexOf("."));
      titleTV.setText(fileName);
    } catch (Exception ignored) {
    }

    final ListView mListViewItems = sheetView.findViewById(R.id.mListViewItems);
    BaseAdapter sheetAdapter = new SheetAdapter();
    mListViewItems.setAdapter(sheetAdapter);
    sheetAdapter.notifyDataSetChanged();
    sheetDialog.setContentView(sheetView);
    mListViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int selectedPosition, long l) {
        // Indexes follow sheetOptions: 0 opens, 1 renames, 2 shares, and anything else deletes.
        if (selectedPosition == 0) {
          // Open
          if (isFiltering) {
            // The whole active list and the index go to the viewer, so it can page through the
            // neighbouring files.
            startActivity(new Intent(getActivity(), ViewImagesActivity.class)
                .putExtra("images", filteredPaths).putExtra("current_index", position));
          } else {
            startActivity(new Intent(getActivity(), ViewImagesActivity.class)
                .putExtra("images", imagePaths).putExtra("current_index", position));
          }
          sheetDialog.dismiss();
        } else if (selectedPosition == 1) {
          // Rename
          if (!getActivity().isFinishing()) {
            showRenameDialogAt(position, true);
          }
          sheetDialog.dismiss();
        } else if (selectedPosition == 2) {
          // Share
          if (isFiltering) {
            shareImage(filteredPaths.get(position));
          } else {
            shareImage(imagePaths.get(position));
          }
          sheetDialog.dismiss();
        } else {
          // Delete
          if (!getActivity().isFinishing()) {
            if (isFiltering) {
              confirmDelete(new String[] { filteredPaths.get(position) });
            } else {
              confirmDelete(new String[] { imagePaths.get(position) });
            }
          }
          sheetDialog.dismiss();
        }
      }
    });
    sheetDialog.show();
    // Clearing the field on dismiss means the fragment does not keep a closed dialog.
    sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        sheetDialog = null;
      }
    });
  }

  /**
   * Inflates a new row on every call instead of reusing the recycled view, which is why the
   * ViewHolder lint check is suppressed. The icon and the text share one position, so sheetIcons
   * needs at least as many entries as sheetOptions.
   */
  private class SheetAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return sheetOptions.size();
    }

    @SuppressLint({ "ViewHolder", "CutPasteId" }) @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      View itemView = View.inflate(getActivity(), R.layout.bottom_sheet, null);
      ImageView currentImage = itemView.findViewById(R.id.currentImage);
      currentImage.setImageResource(sheetIcons[position]);
      TextView textView = itemView.findViewById(R.id.mVideoTitle);
      textView.setText(sheetOptions.get(position));
      return itemView;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }
  }

  /**
   * Icons in the same order as the option labels: open, edit, share, delete.
   */
  final Integer[] sheetIcons = { R.drawable.ic_open, R.drawable.ic_edit, R.drawable.ic_share,
      R.drawable.ic_delete };

  /**
   * Does nothing while an export is running or the activity is finishing; otherwise it resets the
   * layout to single page so it matches the dialog's preselection.
   */
  @Override
  public void showPdfOptions() {
    if (!isGeneratingPdf && !getActivity().isFinishing()) {
      isDoublePage = false;
      showPageChoiceDialog();
    }
  }

  /**
   * More than one path is shared with ACTION_SEND_MULTIPLE; otherwise only the first path is
   * shared, through the single-image chooser.
   */
  @Override
  public void shareSelected() {
    Integer[] indices = adapter.getSelectedIndices();
    ArrayList<String> images = new ArrayList<String>();
    for (int i = 0; i < indices.length; i++) {
      if (isFiltering) {
        images.add(filteredPaths.get(indices[i].intValue()));
      } else {
        images.add(imagePaths.get(indices[i].intValue()));
      }
    }

    if (images.size() > 1) {
      shareMultiple(images);
    } else {
      shareImage(images.get(0));
    }
    adapter.clearSelected();
  }

  @Override
  public void cancelSelection() {
    adapter.clearSelected();
    isSelecting = false;
  }

  /**
   * Deletes the given files on a worker thread, shows "n/total" progress in its own dialog, and
   * then on the UI thread removes the paths from the lists.
   */
  private class DeleteTask extends AsyncTask<Void, Integer, Void> {

    private String[] paths;
    private ProgressDialog progressDialog;
    /**
     * The 1-based number of the file being handled. The posted runnable reads the field when it
     * runs, so it shows whatever value the loop has reached by then.
     */
    private int deletedCount = 0;

    DeleteTask(String[] paths) {
      this.paths = paths;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(getActivity());
      // The first message is fixed at 1 of the total before any file is touched.
      progressDialog.setMessage("Deleting 1/" + paths.length);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Missing files are skipped, and exceptions are swallowed per file so one failure does not
      // stop the rest; the result of delete is not checked.
      for (int i = 0; i < paths.length; i++) {
        deletedCount = i + 1;
        try {
          final File file = new File(paths[i]);
          if (file.exists()) {
            file.delete();
            // The media-scanner call and the progress text go through the UI thread.
            // onProgressUpdate is called directly here rather than through publishProgress.
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AppConstants.notifyMediaScanner(getActivity(), file);
                onProgressUpdate(deletedCount);
              }
            });
          }
        } catch (Exception ignored) {
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (progressDialog != null) {
            progressDialog.setMessage(
                getString(R.string.deleting) + String.valueOf(values[0]) + "/" + paths.length);
          }
        }
      });
      super.onProgressUpdate(values);
    }

    /**
     * Runs on the UI thread after all files are handled. Paths are removed by value, so one that
     * is not in a list is a no-op, and each path is removed whether or not its delete succeeded.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      super.onPostExecute(aVoid);
      for (int i = 0; i < paths.length; i++) {
        if (!isFiltering) {
          imagePaths.remove(paths[i]);
        } else {
          filteredPaths.remove(paths[i]);
          imagePaths.remove(paths[i]);
        }
      }
      adapter.notifyDataSetChanged();
      // The no-data view is judged against the list the grid is showing: filteredPaths while
      // searching, imagePaths otherwise.
      if (!isFiltering) {
        if (imagePaths.size() == 0) {
          noDataTextView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        }
      } else {
        if (filteredPaths.size() == 0) {
          noDataTextView.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Compares only the last path segment, ignoring case first. Ties are broken by case-sensitive
   * compareTo so the order is fixed: "B.jpg" and "b.jpg" tie ignoring case, and then "B.jpg" comes
   * first because uppercase letters have lower code points.
   */
  private static Comparator<String> nameComparator = new Comparator<String>() {

    @Override
    public int compare(String s1, String s2) {
      s1 = s1.substring(s1.lastIndexOf("/") + 1);
      s2 = s2.substring(s2.lastIndexOf("/") + 1);
      int result = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
      if (result == 0) {
        result = s1.compareTo(s2);
      }
      return result;
    }
  };

  /**
   * Writes the PDF with the com.lowagie API on the calling thread. paperSizeKey selects the page:
   * 0 is A4, 1 is LETTER and any other value is LEGAL. The output goes into rootPath/Documents,
   * which refreshFileList leaves out of the grid.
   */
  private void buildPdf(ArrayList<String> images) {
    isGeneratingPdf = true;
    Document document = new Document();
    int paperSize = PrefsHelper.getAppPrefs(getActivity()).getInt(AppConstants.paperSizeKey, 0);
    if (paperSize == 0) {
      document.setPageSize(PageSize.A4);
    } else if (paperSize == 1) {
      document.setPageSize(PageSize.LETTER);
    } else {
      document.setPageSize(PageSize.LEGAL);
    }
    try {
      String pdfFolder = ScannerApplication.rootPath + "/" + "Documents";
      File folder = new File(pdfFolder);
      if (!folder.exists()) {
        folder.mkdirs();
      }
      // The name is timestamped in milliseconds, for example Doc_1700000000000.pdf.
      String pdfName = "Doc_" + System.currentTimeMillis() + ".pdf";
      File file = new File(pdfFolder, pdfName);
      PdfWriter.getInstance(document, new FileOutputStream(file));
      document.open();
      for (String imagePath : images) {
        Image image = Image.getInstance(imagePath);
        image.setAlignment(Image.ALIGN_CENTER);
        // Double mode fits each image into half the page minus 50 points in each direction; for A4
        // (595 x 842) that box is 247.5 x 371. A gap image goes before each one, and no newPage is
        // issued, so the document lays the elements out page after page.
        if (isDoublePage) {
          if (paperSize == 0) {
            image.scaleToFit(PageSize.A4.getWidth() / 2 - 50, PageSize.A4.getHeight() / 2 - 50);
          } else if (paperSize == 1) {
            image.scaleToFit(PageSize.LETTER.getWidth() / 2 - 50, PageSize.LETTER.getHeight() / 2 - 50);
          } else {
            image.scaleToFit(PageSize.LEGAL.getWidth() / 2 - 50, PageSize.LEGAL.getHeight() / 2 - 50);
          }
          // The asset is decoded and then re-encoded as quality-100 JPEG bytes, because
          // Image.getInstance here takes a byte array.
          InputStream stream = getActivity().getAssets().open("gap.jpg");
          Bitmap bitmap = BitmapFactory.decodeStream(stream);
          stream.close();
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
          byte[] byteArray = byteArrayOutputStream.toByteArray();
          bitmap.recycle();
          Image gap = Image.getInstance(byteArray);
          document.add(gap);
          document.add(image);
        } else {
          // Single mode fits the image into the page minus 20 in width and 80 in height, for A4
          // 575 x 762, and then starts a new page so each image gets its own page.
          if (paperSize == 0) {
            image.scaleToFit(PageSize.A4.getWidth() - 20, PageSize.A4.getHeight() - 80);
          } else if (paperSize == 1) {
            image.scaleToFit(PageSize.LETTER.getWidth() - 20, PageSize.LETTER.getHeight() - 80);
          } else {
            image.scaleToFit(PageSize.LEGAL.getWidth() - 20, PageSize.LEGAL.getHeight() - 80);
          }
          document.add(image);
          document.newPage();
        }
      }
      AppConstants.notifyMediaScanner(getActivity(), file);
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      isGeneratingPdf = false;
      // askRenameKey defaults to true. A resumed fragment offers the rename dialog; otherwise the
      // file is announced and opened directly.
      if (PrefsHelper.getAppPrefs(getActivity()).getBoolean(AppConstants.askRenameKey, true)) {
        if (isResumed) {
          showRenameDialog(recyclerView, file.getAbsolutePath().toString());
        } else {
          Toast.makeText(getActivity(),
              getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT)
              .show();
          openPdf(file.getAbsolutePath().toString());
        }
      } else {
        Toast.makeText(getActivity(),
            getString(R.string.pdf_saved) + file.getAbsolutePath().toString(), Toast.LENGTH_SHORT).show();
        openPdf(file.getAbsolutePath().toString());
      }
    } catch (DocumentException de) {
      isGeneratingPdf = false;
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
    } catch (IOException e) {
      isGeneratingPdf = false;
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
    } finally {
      isGeneratingPdf = false;
      document.close();
    }
  }

  /**
   * Runs writePdfPages on a worker thread and returns the file path, or null on any exception,
   * which onPostExecute turns into the error toast. writePdfPages reads isDoublePage and the
   * preferences from that worker thread.
   */
  private class PdfCreateTask extends AsyncTask<Void, Void, String> {

    ArrayList<String> paths;

    public PdfCreateTask(ArrayList<String> paths) {
      this.paths = paths;
    }

    @Override
    protected String doInBackground(Void... voids) {
      String pdfFolder = ScannerApplication.rootPath + "/" + "Documents";
      File folder = new File(pdfFolder);
      if (!folder.exists()) {
        folder.mkdirs();
      }
      String pdfName = "Doc_" + System.currentTimeMillis() + ".pdf";
      File file = new File(pdfFolder, pdfName);
      try {
        writePdfPages(file, paths);
        return file.getAbsolutePath();
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      isGeneratingPdf = true;
      if (!getActivity().isFinishing()) {
        progressDialog.show();
      }
    }

    /**
     * Runs on the UI thread and resets the flag first. With askRenameKey on (the default), a live
     * activity gets the rename dialog; a finishing one skips the dialog, and openPdf is called
     * directly.
     */
    @Override
    protected void onPostExecute(String filePath) {
      isGeneratingPdf = false;
      if (!getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      if (filePath != null) {
        if (PrefsHelper.getAppPrefs(getActivity()).getBoolean(AppConstants.askRenameKey, true)) {
          if (!getActivity().isFinishing()) {
            showRenameDialog(recyclerView, filePath);
          } else {
            if (!getActivity().isFinishing()) {
              Toast.makeText(getActivity(), getString(R.string.pdf_saved) + filePath,
                  Toast.LENGTH_SHORT).show();
            }
            openPdf(filePath);
          }
        } else {
          if (!getActivity().isFinishing()) {
            Toast.makeText(getActivity(), getString(R.string.pdf_saved) + filePath, Toast.LENGTH_SHORT)
                .show();
          }
          openPdf(filePath);
        }
      } else {
        if (!getActivity().isFinishing()) {
          Toast.makeText(getActivity(), getString(R.string.pdf_gen_error), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Builds the PDF with PDFBox, with one decoded Bitmap per image, and saves it at the end. Page
   * sizes are in points, cast to int, for example A4 as 595 x 842.
   */
  private void writePdfPages(File file, ArrayList<String> paths) throws IOException {
    PDDocument document = new PDDocument();
    PDPage page = null;
    // In double-page mode a page is added only for i = 0, 2, 4 …, so images 0 and 1 share the
    // first page and each odd image reuses the previous page. In single mode every image
    // gets its own page.
    for (int i = 0; i < paths.size(); i++) {
      int paperSize = PrefsHelper.getAppPrefs(getActivity()).getInt(AppConstants.paperSizeKey, 0);
      if (isDoublePage) {
        // in double page mode a new page starts with every second image
        if (i == 0) {
          if (paperSize == 0) {
            page = new PDPage(PDRectangle.A4);
          } else if (paperSize == 1) {
            page = new PDPage(PDRectangle.LETTER);
          } else {
            page = new PDPage(PDRectangle.LEGAL);
          }
          document.addPage(page);
        } else {
          if (i % 2 == 0) {
            if (paperSize == 0) {
              page = new PDPage(PDRectangle.A4);
            } else if (paperSize == 1) {
              page = new PDPage(PDRectangle.LETTER);
            } else {
              page = new PDPage(PDRectangle.LEGAL);
            }
            document.addPage(page);
          }
        }
      } else {
        if (paperSize == 0) {
          page = new PDPage(PDRectangle.A4);
        } else if (paperSize == 1) {
          page = new PDPage(PDRectangle.LETTER);
        } else {
          page = new PDPage(PDRectangle.LEGAL);
        }
        document.addPage(page);
      }
      PDPageContentStream canvas;
      if (isDoublePage) {
        // In double mode the stream is opened with appendContent true and compression off, so the
        // second image on a page is added after the first one's drawing instead of replacing it.
        canvas = new PDPageContentStream(document, page, true, false);
      } else {
        canvas = new PDPageContentStream(document, page);
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = false;
      // The whole image is decoded at full size, because inJustDecodeBounds is false.
      Bitmap bitmap = BitmapFactory.decodeFile(paths.get(i), options);
      int width, height;
      if (paperSize == 0) {
        width = (int)PDRectangle.A4.getWidth();
        height = (int)PDRectangle.A4.getHeight();
      } else if (paperSize == 1) {
        width = (int)PDRectangle.LETTER.getWidth();
        height = (int)PDRectangle.LETTER.getHeight();
      } else {
        width = (int)PDRectangle.LEGAL.getWidth();
        height = (int)PDRectangle.LEGAL.getHeight();
      }
      // "pdf_output" picks the JPEG quality: 40 gives 0.4, 50 (the default) gives 0.5, and any
      // other value uses JPEGFactory's default; the first two also pass 72 DPI.
      int pdfOutput = PrefsHelper.getAppPrefs(getActivity()).getInt("pdf_output", 50);
      PDImageXObject image;
      if (pdfOutput == 40) {
        image = JPEGFactory.createFromImage(document, bitmap, 0.4f, 72);
      } else if (pdfOutput == 50) {
        image = JPEGFactory.createFromImage(document, bitmap, 0.5f, 72);
      } else {
        image = JPEGFactory.createFromImage(document, bitmap);
      }
      // Double mode draws every image into a fixed 251 x 144 box without keeping its aspect ratio.
      // On A4, x = (595 - 251) / 2 = 172. PDF y grows upward from the bottom, so the even image
      // spans y 642 to 786 and the odd one spans 462 to 606 below it.
      if (isDoublePage) {
        width -= 251;
        if (i % 2 == 0) {
          canvas.drawImage(image, width / 2, height - 200, 251, 144);
        } else {
          canvas.drawImage(image, width / 2, height - 380, 251, 144);
        }
      } else {
        // Fits the bitmap's pixel size straight into the page's point size.
        Size size = fitToBounds(
            new Size(bitmap.getWidth(), bitmap.getHeight()),
            new Size((int)page.getMediaBox().getWidth(),
                (int)page.getMediaBox().getHeight()));
        // The fit and the offsets both use the full page size. Leftover width is split to center
        // the image. When nothing is left over, the image is moved 10 in and narrowed by 20.
        int left = (int)page.getMediaBox().getWidth() - size.width;
        if (left > 0) {
          left /= 2;
        } else {
          left += 10;
          size.width -= 20;
        }
        // A bottom-left origin at y = page height - image height puts the image's top on the
        // page's top edge; taking 20 off its height then leaves a margin. A4 with a 1000 x 1000
        // bitmap fits to 595 x 595 and is drawn at (10, 247) with size 575 x 575, reaching y =
        // 822.
        int top = (int)page.getMediaBox().getHeight() - size.height;
        if (top > 0) {
          size.height -= 20;
        } else {
          top += 10;
          size.height -= 20;
        }
        canvas.drawImage(image, left, top, size.width, size.height);
      }
      // Recycled only after the PDImageXObject has been built and drawn; a recycled Bitmap's pixels
      // cannot be read again.
      bitmap.recycle();
      canvas.close();
    }
    // Saved only after every page is drawn and each content stream is closed; closing the document
    // then releases its resources.
    document.save(file);
    document.close();
  }

  /**
   * A mutable width-height pair. writePdfPages changes the returned instance directly when it adds
   * margins.
   */
  private class Size {

    public int width;
    public int height;

    Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Scales to the width limit first, then to the height limit, using truncating integer maths.
   * Example: 1200 x 2000 into 595 x 842 first gives 595 x 991; since 991 > 842, it recomputes
   * width as 1200 * 842 / 2000 = 505 and returns 505 x 842. A source already inside the bounds is
   * returned unchanged.
   */
  public Size fitToBounds(Size srcSize, Size bounds) {
    // fit width
    int srcWidth = srcSize.width;
    int srcHeight = srcSize.height;
    int maxWidth = bounds.width;
    int maxHeight = bounds.height;
    if (srcWidth > maxWidth) {
      srcHeight = maxWidth * srcHeight / srcWidth;
      srcWidth = maxWidth;
    }
    // then fit height, scaling from the original size
    if (srcHeight > maxHeight) {
      srcWidth = srcSize.width * maxHeight / srcSize.height;
      srcHeight = maxHeight;
    }
    return new Size(srcWidth, srcHeight);
  }
}
