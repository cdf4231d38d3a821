/*
 * Stand-in for the device's media provider (authority "media"), a part of the host that
 * Robolectric does not have. The app does not register it; tests do, with
 * Robolectric.setupContentProvider. It keeps image rows in memory: insert creates the file
 * <relative_path>/<_display_name> under the folder that holds the public Pictures folder, and
 * each row's uri content://media/external/images/media/<id> answers _data, _display_name and _size, opens that
 * file, and on delete removes it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private final Map<Long, File> files = new HashMap<Long, File>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
        File dir = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            // like the device's provider, a taken name gets a number: "IMG.jpg", "IMG (1).jpg"
            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            return null;
        }
        files.put(nextId, file);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, nextId++);
    }

    private synchronized File fileOf(Uri uri) {
        return files.get(ContentUris.parseId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = fileOf(uri);
        if (file != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.MediaColumns.DATA.equals(projection[i])) {
                    row[i] = file.getAbsolutePath();
                } else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                } else if (MediaStore.MediaColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
