/*
 * Lists the PDF files in the Documents folder under ScannerApplication.rootPath, sorted by path,
 * and opens a tapped one with an ACTION_VIEW intent carrying a FileProvider content URI. The pdfs
 * list and the names given to the ListView are built in the same order, so one list position
 * indexes both. A missing or empty folder leaves the list empty, and the emptyText view shows
 * instead.
 */
package com.obmeren.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.camscanner.documents.R;
import com.obmeren.application.ScannerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The PDFs saved in RapidScanner/Documents; tapping one opens it in a PDF viewer.
 */
public class DocumentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents_screen);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ArrayList<File> pdfs = new ArrayList<>();
        // listFiles returns null when the folder does not exist or cannot be read, hence the check
        // below; rootPath must already have been set by ScannerApplication.onCreate.
        File[] files = new File(ScannerApplication.rootPath, "Documents").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // The test ignores case, so a name ending in ".PDF" is listed too.
                if (file.getName().toLowerCase().endsWith(".pdf")) {
                    pdfs.add(file);
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (File pdf : pdfs) {
            names.add(pdf.getName());
        }
        ListView list = findViewById(R.id.documentsList);
        list.setEmptyView(findViewById(R.id.emptyText));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPdf(pdfs.get(position));
            }
        });
    }

    private void openPdf(File pdf) {
        // The authority must match a FileProvider declared by the app, or getUriForFile throws;
        // the content URI lets the viewer read the file without a storage path.
        Uri uri = FileProvider.getUriForFile(this, "com.camscanner.documents.fileProvider", pdf);
        try {
            // The read grant lets the receiving app open the content URI; with no app able to show
            // a PDF, startActivity throws and a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, including the up arrow, closes the list.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
