/*
 * Checks step 1 and each way into step 2: gallery picks of one or several images, a camera
 * capture, the file explorer, and the settings that choose step 2's buttons. A single pick must
 * come out as source type 0 with the crop button shown, and a batch as type 1 with it hidden. The
 * file explorer is started as its own activity from the intent that step 1 launched, and its
 * result is handed back to PhotoResizer by the test.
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
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import app.imageloader.SelectImageFragment;
import app.imageloader.Step2Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Step 1: the app starts there, and each source of images leads to step 2. */
public class PhotoResizerTest extends JobTest {

    @Test
    public void startShowsStepOne() {
        assertEquals(activity.getString(R.string.step1_label), text(R.id.step_txt));
        for (int id : new int[]{R.id.select_btn, R.id.capture_btn, R.id.file_btn, R.id.settings_btn}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void withoutStoragePermissionSourcesOnlyAskForIt() {
        for (int id : new int[]{R.id.select_btn, R.id.capture_btn, R.id.file_btn}) {
            click(id);
            // Each of the three source buttons must ask for storage permission with request code
            // 101 while none is granted.
            assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
        // the only activity started is the system's permission request
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
        // No source activity ran, so the request code was never set.
        assertEquals(0, activity.getRequestCode());
    }

    @Test
    public void galleryPickOfOneImageGivesSingleMode() throws Exception {
        File source = pickOne(40, 30);
        assertTrue(step() instanceof Step2Fragment);
        assertEquals(0, activity.getSourceType());
        assertEquals(new File(pictures.getParentFile(), "DCIM/photo.jpg"), source);
        assertEquals(activity.getString(R.string.step2_label), text(R.id.step_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_btn).getVisibility());
    }

    @Test
    public void galleryPickOfSeveralImagesGivesBatchMode() throws Exception {
        pickSeveral(galleryImage("a.jpg", 40, 30), galleryImage("b.jpg", 40, 30));
        assertEquals(1, activity.getSourceType());
        File dcim = new File(pictures.getParentFile(), "DCIM");
        // The paths come back in the order of the ClipData items.
        assertEquals(Arrays.asList(new File(dcim, "a.jpg").getPath(), new File(dcim, "b.jpg").getPath()),
                activity.getImagePaths());
        assertEquals(View.GONE, activity.findViewById(R.id.crop_btn).getVisibility());
    }

    @Test
    public void cameraCaptureIsResizedAndThenDeleted() throws Exception {
        grantStorage();
        Intent request = clickForResult(R.id.capture_btn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Uri target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera and writes a 400 x 300 JPEG at the output URI the app chose,
        // inside Pictures. The app must also have saved that path under capture_uri, because the
        // camera's result carries no data.
        File capture = jpeg(new File(target.getPath()), 400, 300);
        assertEquals(pictures, capture.getParentFile());
        assertEquals(capture.getPath(), settings().getString("capture_uri", ""));
        returnResult(request, Activity.RESULT_OK, null);
        click(R.id.resize1_btn);
        // The first preset gives 800 x 600 from the 4:3 capture, and the capture itself must be
        // gone afterwards.
        assertArrayEquals(new int[]{800, 600}, size(output()));
        assertFalse(capture.exists());
    }

    @Test
    public void fileExplorerReturnsTheCheckedImagesForABatch() throws Exception {
        File folder = Environment.getExternalStorageDirectory();
        File first = jpeg(new File(folder, "a.jpg"), 480, 240);
        // b.png holds JPEG bytes; the explorer goes only by the extension.
        jpeg(new File(folder, "b.png"), 40, 30);
        File third = jpeg(new File(folder, "sub/c.jpeg"), 40, 30);
        // A file without an image extension must not be listed.
        new File(folder, "notes.txt").createNewFile();
        grantStorage();
        Intent request = clickForResult(R.id.file_btn);
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, request).setup().get();
        assertFalse(explorer.entries.contains(new File(folder, "notes.txt")));
        // Opens sub, checks c.jpeg, goes back up through the parent row, whose name is the storage
        // folder's name, then checks a.jpg. The check order, c then a, is the order the paths must
        // come back in.
        tap(explorer, "sub");
        tap(explorer, "c.jpeg");
        tap(explorer, folder.getName());
        tap(explorer, "a.jpg");
        // Stopping the loader's executor and waiting lets the thumbnail decodes finish, and idle
        // then runs any main-thread work left.
        explorer.loader.executor.shutdown();
        explorer.loader.executor.awaitTermination(10, TimeUnit.SECONDS);
        idle();
        ListView list = explorer.findViewById(R.id.file_list);
        // ListView children cover only the visible rows, so the entry index is shifted by the
        // first visible position.
        View row = list.getChildAt(explorer.entries.indexOf(first) - list.getFirstVisiblePosition());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) row.findViewById(R.id.file_thumb)).getDrawable();
        // The 480 x 240 image shows as a thumbnail 48 pixels high.
        assertEquals(48, thumb.getBitmap().getHeight());
        explorer.findViewById(R.id.confirm_btn).performClick();
        // The explorer's result code and intent are passed back as if the system had returned
        // them.
        returnResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertTrue(step() instanceof Step2Fragment);
        assertEquals(1, activity.getSourceType());
        assertEquals(View.GONE, activity.findViewById(R.id.crop_btn).getVisibility());
        assertEquals(Arrays.asList(third.getPath(), first.getPath()), activity.getImagePaths());
    }

    @Test
    public void fileExplorerWithNothingCheckedKeepsStepOne() {
        grantStorage();
        Intent request = clickForResult(R.id.file_btn);
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, request).setup().get();
        explorer.findViewById(R.id.confirm_btn).performClick();
        // Confirming with nothing checked cancels, and step 1 stays in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
        returnResult(request, Activity.RESULT_CANCELED, shadowOf(explorer).getResultIntent());
        assertTrue(step() instanceof SelectImageFragment);
    }

    @Test
    public void settingsChooseTheSizeButtonsOfStepTwo() throws Exception {
        click(R.id.settings_btn);
        Settings screen = Robolectric.buildActivity(Settings.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = screen.getListView();
        for (String key : new String[]{"medium", "large"}) {
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are matched to the preference objects by identity, and performItemClick
                // taps the medium and the large entries once each.
                if (list.getItemAtPosition(i) == screen.findPreference(key)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        pickOne(40, 30);
        // Afterwards the second button must show 640 x 480 and the first must be hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resize2_btn).getVisibility());
        assertEquals("640 x 480", text(R.id.resize2_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.resize1_btn).getVisibility());
    }

    static void tap(FileExplorer explorer, String name) {
        for (int i = 0; i < explorer.entries.size(); i++) {
            // Taps the first entry with that name and idles; fails the test when no entry matches.
            if (explorer.entries.get(i).getName().equals(name)) {
                ((ListView) explorer.findViewById(R.id.file_list)).performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }
}
