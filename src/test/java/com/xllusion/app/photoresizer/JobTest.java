/*
 * Base for the app tests. Before each test it mounts external storage, registers the media
 * provider under the media authority, makes AsyncTask work run inline, and starts PhotoResizer
 * through create, start and resume. The helpers drive the activity as a user would, clicking views
 * and handing back the results of activities it started. They then idle the main looper so that
 * posted work, such as fragment commits, has run before the test asserts. Native graphics mode
 * makes JPEG encoding and decoding real, so the sizes the tests check come from actual images.
 */
package com.xllusion.app.photoresizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Starts PhotoResizer on a device with mounted storage and the media provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {

    PhotoResizer activity;
    File pictures;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // the resize tasks' background work runs as soon as they are executed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The shared Pictures folder; output() reads the photoresizer folder inside it.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        activity = Robolectric.buildActivity(PhotoResizer.class).setup().get();
    }

    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // A click may commit a fragment or post work, so the looper is drained before returning.
        idle();
    }

    /** Clicks a button on the current step and returns the intent it started for a result. */
    Intent clickForResult(int id) {
        click(id);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    void returnResult(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }

    Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    SharedPreferences settings() {
        // The same preference file that the Settings screen edits, so tests can change options
        // before a step reads them.
        return activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** A gallery pick of one image: step 2 in single mode, with the image's file path. */
    File pickOne(int width, int height) throws Exception {
        grantStorage();
        Intent request = clickForResult(R.id.select_btn);
        Uri uri = galleryImage("photo.jpg", width, height);
        // -1 is Activity.RESULT_OK; the resolved file path is then read back from the activity.
        returnResult(request, -1, new Intent().setData(uri));
        return new File(activity.getImagePath());
    }

    /** A gallery pick of several images, handed back as ClipData. */
    void pickSeveral(Uri... uris) {
        grantStorage();
        Intent request = clickForResult(R.id.select_btn);
        // The first URI starts the clip with an empty label and the rest are appended in order;
        // the batch tests expect that order back.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        returnResult(request, -1, data);
    }

    /** Adds a JPEG to the media provider, as the gallery holds it. */
    Uri galleryImage(String name, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH DCIM places the file under DCIM at the storage root, where the path tests
        // look for it.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            // Writing through the provider's output stream fills the actual file behind the new
            // row.
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return uri;
    }

    static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A picture with a coloured pattern, so that its JPEG size grows with its pixels. */
    static Bitmap bitmap(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Red follows the column, green the row, and blue the low byte of i*7. Example for
            // width 4, height 4, i = 5: column 1 gives red 63, row 1 gives green 63, and blue is
            // 35.
            pixels[i] = 0xff000000 | (i % width * 255 / width) << 16 | (i / width * 255 / height) << 8 | i * 7 & 0xff;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, and a file that can't be decoded leaves -1 in both sizes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    static ExifInterface exif(File file) throws Exception {
        return new ExifInterface(file.getPath());
    }

    /** The one output file in Pictures/photoresizer. */
    File output() {
        File[] files = new File(pictures, "photoresizer").listFiles();
        // Null when the folder is missing, empty or holds more than one file, so tests that expect
        // no output can assert null.
        return files != null && files.length == 1 ? files[0] : null;
    }
}
