/*
 * Lets the user choose image files for a batch. open fills the shared entries list with one
 * folder's rows, the adapter draws each row through showEntry, and onItemClick either opens
 * another folder or toggles a path in checkedPaths and redraws. The adapter is backed by entries
 * itself, so each change to that list is followed by notifyDataSetChanged. onClick ends the
 * activity with the checked paths, or with a cancel when none are checked.
 */
package com.xllusion.app.photoresizer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import app.imageloader.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and the jpg, jpeg and png files of one folder, starting at external storage.
 * A folder row opens that folder and the top row goes up to the parent. Image rows show a
 * thumbnail and are checked several at a time. The confirm button returns the checked paths, in
 * the order they were checked, as the "paths" extra.
 */
public class FileExplorer extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    public final BitmapLoader loader = new BitmapLoader();
    /**
     * Absolute paths in the order they were first checked; a second tap removes a path, so no path
     * appears twice.
     */
    public final ArrayList<String> checkedPaths = new ArrayList<String>();
    /**
     * Backing list of the adapter: the parent row first when there is one, then the sorted
     * folders, then the sorted images.
     */
    public final ArrayList<File> entries = new ArrayList<File>();
    /**
     * The folder now shown; showEntry compares rows against its parent to label the up row.
     */
    public File folder;
    public ArrayAdapter<File> adapter;
    public Drawable placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);
        placeholder = getResources().getDrawable(R.drawable.placeholder);
        adapter = new ArrayAdapter<File>(this, R.layout.file_row, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.file_row, parent, false);
                showEntry(getItem(position), row);
                return row;
            }
        };
        ListView fileList = findViewById(R.id.file_list);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(this);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        // Runs last because open calls adapter.notifyDataSetChanged, so the adapter must already
        // exist.
        open(Environment.getExternalStorageDirectory());
    }

    public final void open(File dir) {
        folder = dir;
        entries.clear();
        // The storage root has no parent and so gets no up row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
        }
        File[] files = dir.listFiles();
        // listFiles gives null when the folder can't be read, which leaves only the up row.
        if (files != null) {
            // File order compares path names, so each group is sorted by name, and the two loops
            // below put folders before images.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                }
            }
            for (File file : files) {
                if (isImage(file)) {
                    entries.add(file);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static boolean isImage(File file) {
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
    }

    public final void showEntry(File file, View row) {
        ImageView thumb = row.findViewById(R.id.file_thumb);
        CheckedTextView name = row.findViewById(R.id.file_name);
        // Rows are recycled, so both branches reset the thumbnail visibility and the check mark
        // left over from an earlier entry.
        if (file.isDirectory()) {
            thumb.setVisibility(View.GONE);
            // Example: after opening sub inside the storage folder, row 0 is the storage folder
            // and shows "..", while other folders get a trailing slash.
            name.setText(file.equals(folder.getParentFile()) ? ".." : file.getName() + "/");
            name.setChecked(false);
        } else {
            thumb.setVisibility(View.VISIBLE);
            loader.display("file://" + file.getAbsolutePath(), thumb, placeholder);
            name.setText(file.getName());
            name.setChecked(checkedPaths.contains(file.getAbsolutePath()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            String path = file.getAbsolutePath();
            // remove returns false when the path wasn't checked, so the same tap either unchecks
            // it or appends it to the end.
            if (!checkedPaths.remove(path)) {
                checkedPaths.add(path);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // With nothing checked the result carries no data.
        if (checkedPaths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", checkedPaths));
        }
        finish();
    }
}
