/*
 * Runs steps 2 and 3 end to end and checks the written files: their pixel sizes, copied EXIF tags,
 * JPEG quality and names, the size line on the result screen, and the share intent. The sources
 * are a tagged file, a content URI with no file path, several gallery items, and the crop screen.
 * Options are set in the shared settings before the button is clicked, and output() finds the one
 * file written to Pictures/photoresizer.
 */
package com.xllusion.app.photoresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import app.crop.resources.ViewIds;
import app.imageloader.SelectImageFragment;
import app.imageloader.Step2Fragment;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Steps 2 and 3: resize, crop, batch, and the result screen. */
public class ResizeTest extends JobTest {

    @Test
    public void presetResizeOfAFileFitsRotatesAndCopiesExif() throws Exception {
        File source = pickOne(600, 300);
        tag(source);
        // same_name keeps photo.jpg as the output name, and quality 100 shows as a first quantizer
        // of 1 below.
        settings().edit().putBoolean("same_name", true).putString("quality", "100").commit();
        click(R.id.resize1_btn);
        File out = output();
        assertEquals(new File(pictures, "photoresizer/photo.jpg"), out);
        // 800 x 400 fits the 800 x 600 box, then the EXIF orientation 6 turns it
        assertArrayEquals(new int[]{400, 800}, size(out));
        assertEquals("Maker", exif(out).getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("M1", exif(out).getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(1, firstQuantizer(out));
        // Unlike a camera capture, a picked source file is kept.
        assertTrue(source.exists());
        click(R.id.share_btn);
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(out), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void presetResizeOfAContentUriFillsTheBoxWithoutRatio() throws Exception {
        // a document provider's uri, with no file path behind it
        File file = tag(jpeg(new File(activity.getCacheDir(), "doc.jpg"), 300, 300));
        byte[] bytes = Files.readAllBytes(file.toPath());
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // The shadow resolver serves the file's bytes for this URI, so reading works even though
        // no path can be found for it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        settings().edit().putBoolean("ratio", false).commit();
        grantStorage();
        Intent request = clickForResult(R.id.select_btn);
        returnResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // With no file path available, the image path is the URI string itself.
        assertEquals(uri.toString(), activity.getImagePath());
        click(R.id.resize1_btn);
        File out = output();
        // With the ratio off, the 300 x 300 source fills the 800 x 600 box, and orientation 6 then
        // turns it to 600 x 800.
        assertArrayEquals(new int[]{600, 800}, size(out));
        assertEquals("Maker", exif(out).getAttribute(ExifInterface.TAG_MAKE));
        // No quality is set here, so the table is not the quality 100 one.
        assertTrue(firstQuantizer(out) > 1);
        // the provider gave no original size, so the line has no percentage
        assertEquals(activity.getString(R.string.file_size_label) + ": " + out.length() / 1000 + "KB",
                text(R.id.save_txt));
        // a media uri that the provider has no row for: no name or size, and the resize still ends
        click(R.id.restart_btn);
        // The media provider has no row 7, so neither a name nor a size can be read; only the
        // bytes are served.
        Uri media = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(media, () -> new ByteArrayInputStream(bytes));
        // Storage permission is still granted from the first pick, so no second grant is needed.
        returnResult(clickForResult(R.id.select_btn), Activity.RESULT_OK, new Intent().setData(media));
        click(R.id.resize1_btn);
        assertEquals(activity.getString(R.string.step3_label), text(R.id.step_txt));
    }

    @Test
    public void customSizeIsClampedSavedAndPrefilled() throws Exception {
        pickOne(100, 50);
        settings().edit().putBoolean("ratio", false).commit();
        AlertDialog dialog = customDialog();
        // Before any custom size is saved, the dialog shows 1024 x 768.
        assertEquals("1024", field(dialog, R.id.custom_width).getText().toString());
        assertEquals("768", field(dialog, R.id.custom_height).getText().toString());
        // A width that is not a number closes the dialog without writing a file or leaving step 2.
        enter(dialog, "abc", "500");
        assertFalse(dialog.isShowing());
        assertNull(output());
        assertTrue(step() instanceof Step2Fragment);
        enter(customDialog(), "3000", "500");
        // 3000 is clamped to 2048, and both values are saved, so the next dialog is prefilled with
        // them.
        assertEquals(2048, settings().getInt("customWidth", 0));
        assertEquals(500, settings().getInt("customHeight", 0));
        assertArrayEquals(new int[]{2048, 500}, size(output()));
        click(R.id.restart_btn);
        pickOne(100, 50);
        dialog = customDialog();
        assertEquals("2048", field(dialog, R.id.custom_width).getText().toString());
        assertEquals("500", field(dialog, R.id.custom_height).getText().toString());
    }

    @Test
    public void batchResizesEachItemAndSkipsAnUnreadableOne() throws Exception {
        // The third URI has no row and no bytes, so the batch must skip it.
        pickSeveral(galleryImage("wide.jpg", 800, 400), galleryImage("tall.jpg", 300, 600),
                Uri.parse("content://media/external/images/media/99"));
        click(R.id.resize3_btn);
        assertEquals(activity.getString(R.string.step3_label), text(R.id.step_txt));
        ArrayList<String> results = activity.getResultPaths();
        assertEquals(2, results.size());
        File wide = new File(Uri.parse(results.get(0)).getPath());
        File tall = new File(Uri.parse(results.get(1)).getPath());
        // Both images scale by the same 0.6: 800 x 400 becomes 480 x 240 and 300 x 600 becomes 180
        // x 360, so each fits inside 480 x 360.
        assertArrayEquals(new int[]{480, 240}, size(wide));
        assertArrayEquals(new int[]{180, 360}, size(tall));
        // Each file is rounded down to whole KB before summing, and the skipped item adds nothing
        // to either total.
        assertEquals(wide.length() / 1000 + tall.length() / 1000, activity.getResultSizeKb());
        File dcim = new File(pictures.getParentFile(), "DCIM");
        assertEquals(new File(dcim, "wide.jpg").length() / 1000 + new File(dcim, "tall.jpg").length() / 1000,
                activity.getOriginalSizeKb());
        click(R.id.share_btn);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(wide), Uri.fromFile(tall)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // a batch whose last item is a missing file hands on the one result before it
        click(R.id.restart_btn);
        // A missing file as the last item must not drop the result made before it.
        pickSeveral(galleryImage("next.jpg", 800, 400), Uri.fromFile(new File(pictures, "missing.jpg")));
        click(R.id.resize3_btn);
        assertEquals(1, activity.getResultPaths().size());
        assertEquals(new File(Uri.parse(activity.getResultPaths().get(0)).getPath()).length() / 1000, activity.getResultSizeKb());
    }

    @Test
    public void cropStoresTheDefaultCropWindow() throws Exception {
        File source = pickOne(500, 250);
        Intent request = clickForResult(R.id.crop_btn);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        assertNotNull(crop.findViewById(ViewIds.cropImageView));
        // Crops with the default window the screen opens with; the 500 x 250 source comes out as
        // 400 x 200.
        shadowOf(crop).clickMenuItem(ViewIds.crop_image_menu_crop);
        returnResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        File out = output();
        assertArrayEquals(new int[]{400, 200}, size(out));
        String line = text(R.id.save_txt);
        // Only the start of the line is fixed, since the percentage after it depends on the
        // encoded sizes.
        assertTrue(line, line.startsWith(activity.getString(R.string.file_size_label) + ": "
                + source.length() / 1000 + "KB  ->  " + out.length() / 1000 + "KB ("));
    }

    @Test
    public void resultShowsTheChangeAndRestarts() {
        activity.setOriginalSizeKb(200);
        activity.setResultSizeKb(150);
        activity.onResizeDone();
        idle();
        // (150 - 200) / 200 gives -25%.
        assertEquals(activity.getString(R.string.file_size_label) + ": 200KB  ->  150KB (-25%)", text(R.id.save_txt));
        click(R.id.restart_btn);
        assertTrue(step() instanceof SelectImageFragment);
        assertEquals(activity.getString(R.string.step1_label), text(R.id.step_txt));
    }

    static File tag(File file) throws Exception {
        ExifInterface exif = exif(file);
        // Orientation 6 is a quarter turn when honoured, and make and model show whether tags are
        // copied.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "M1");
        exif.saveAttributes();
        return file;
    }

    /** The first value of the first JPEG quantization table: 1 only at quality 100. */
    static int firstQuantizer(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int i = 0;
        // Scans for the 0xFF 0xDB marker that starts a quantization table; a file without one runs
        // past the end and throws.
        while ((bytes[i] & 0xff) != 0xff || (bytes[i + 1] & 0xff) != 0xdb) {
            i++;
        }
        // Two length bytes and one precision and table byte follow the marker, so i + 5 is the
        // first value of an 8-bit table.
        return bytes[i + 5] & 0xff;
    }

    AlertDialog customDialog() {
        click(R.id.resize4_btn);
        // The click does not return the dialog, so the shadow's latest dialog is taken.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    static void enter(AlertDialog dialog, String width, String height) {
        field(dialog, R.id.custom_width).setText(width);
        field(dialog, R.id.custom_height).setText(height);
        // idle runs any work the positive button posted before the test checks the result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
