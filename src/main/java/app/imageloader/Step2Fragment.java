/*
 * Runs the second step of a photo resizer. The user picks one of four preset boxes, a custom box
 * or cropping, and each chosen image is decoded, downsampled, scaled to the box and turned upright
 * by its EXIF orientation. It is then saved as a JPEG in a photoresizer folder under Pictures,
 * given selected EXIF tags from its source and passed to the media scanner. The hosting activity,
 * cast to PhotoResizer and ResizeListener, supplies the sources and receives the output paths and
 * sizes. A click stores the target box in fields, then resizeCurrent starts one background task
 * for the image at index; in batch mode each task's onPostExecute advances index and calls
 * resizeCurrent again until index equals count.
 */
package app.imageloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.exifinterface.media.ExifInterface;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.xllusion.app.photoresizer.PhotoResizer;
import com.xllusion.app.photoresizer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the batch position, target box and running size totals in public fields that the click
 * handlers, resizeCurrent and the inner tasks all read and write; the tasks also set quality and
 * keepRatio from their background threads.
 */
public class Step2Fragment extends Fragment implements View.OnClickListener {

    /**
     * Sources for batch mode, taken from the host in onStart; each entry may be a plain path, a
     * file Uri string or a content Uri string, and resizeCurrent picks the task to match.
     */
    public ArrayList<String> imagePaths;
    /**
     * Output file Uri strings gathered in batch mode; a failed image adds nothing, so the list can
     * be shorter than count when it is handed to the host.
     */
    public ArrayList<String> resizedPaths;
    /**
     * Source in single mode, and also in batch mode when the batch holds exactly one image, so
     * that cropping has a path to use.
     */
    public String imagePath;
    /**
     * Number of images in the batch; the batch ends when index reaches this value.
     */
    public int count;
    /**
     * In units of 1000 bytes, truncated; in batch mode this and resultSizeKb are running sums over
     * the successful images, zeroed in onCreateView.
     */
    public int originalSizeKb;
    public int resultSizeKb;
    /**
     * Source type from the host: 0 handles the single imagePath, 1 walks imagePaths; resizeCurrent
     * does nothing for any other value.
     */
    public int mode = 0;
    /**
     * Position in imagePaths of the image being resized; it advances after each task, whether that
     * task succeeded or failed.
     */
    public int index = 0;
    /**
     * File Uri string of the latest single output, set by the tasks' onPostExecute and passed to
     * the host.
     */
    public String resultUri = "-1";
    /**
     * Target box in pixels, written by onClick or the custom dialog right before resizeCurrent and
     * read by the background tasks; in batch mode every image uses the same box.
     */
    public int targetWidth = 800;
    public int targetHeight = 600;
    /**
     * JPEG quality, reread from the string preference "quality" by each task before saving.
     */
    public int quality = 80;
    /**
     * When true the output fits inside the target box with the source's aspect ratio; when false
     * it is stretched to the exact box. Each task rereads it from the "ratio" preference.
     */
    public boolean keepRatio = true;
    /**
     * Shown by resizeCurrent and dismissed by the resize tasks' onPostExecute; in batch mode a new
     * dialog replaces it for each image. CropTask neither shows nor dismisses it.
     */
    public ProgressDialog progressDialog;

    /**
     * The host must implement this: onResizeDone is called once after a single image or crop is
     * saved, and once after the last image of a batch, whether that image failed or not.
     */
    public interface ResizeListener {
        void onResizeDone();
    }

    /**
     * Reads preferences and the host's source on every start, so the buttons reflect settings
     * changed elsewhere. It uses getView, so it relies on onCreateView having run. The four size
     * labels here must match the sizes that onClick assigns to the same buttons.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        keepRatio = settings.getBoolean("ratio", true);
        // Filled only when mode is 0 or 1; the label code below reads all four entries.
        Point sizes[] = new Point[4];

        mode = ((PhotoResizer) getActivity()).getSourceType();
        if (mode == 0) {
            imagePath = ((PhotoResizer) getActivity()).getImagePath();
            sizes[0] = new Point(1024, 768);
            sizes[1] = new Point(800, 600);
            sizes[2] = new Point(640, 480);
            sizes[3] = new Point(480, 360);

            Button cropBtn = getView().findViewById(R.id.crop_btn);
            cropBtn.setVisibility(View.VISIBLE);

        } else if (mode == 1) {
            imagePaths = ((PhotoResizer) getActivity()).getImagePaths();
            // Starting the fragment again restarts the batch at the first image with an empty
            // output list; the size totals are reset only in onCreateView.
            index = 0;
            count = imagePaths.size();
            resizedPaths = new ArrayList<String>();
            sizes[0] = new Point(1024, 768);
            sizes[1] = new Point(800, 600);
            sizes[2] = new Point(640, 480);
            sizes[3] = new Point(480, 360);

            Button cropBtn = getView().findViewById(R.id.crop_btn);
            // With one image the batch is treated like a single image for cropping; the host's
            // image path is set because CropTask reads the original's name and size from it.
            if (count == 1) {
                ((PhotoResizer) getActivity()).setImagePath(imagePaths.get(0));
                imagePath = imagePaths.get(0);
                cropBtn.setVisibility(View.VISIBLE);
            } else {
                cropBtn.setVisibility(View.GONE);
            }
        }

        // The step label lives in the activity's layout, not in the fragment's view.
        TextView stepTxt = getActivity().findViewById(R.id.step_txt);
        stepTxt.setText(R.string.step2_label);

        // largest size option
        boolean largest = settings.getBoolean("largest", true);
        // Defaults when a preference is unset: the two larger presets and the custom button are
        // shown, and the medium and small presets are hidden.
        Button resize0Btn = getView().findViewById(R.id.resize0_btn);
        resize0Btn.setText(sizes[0].x + " x " + sizes[0].y);
        if (largest) {
            resize0Btn.setVisibility(View.VISIBLE);
        } else {
            resize0Btn.setVisibility(View.GONE);
        }

        // large size option
        boolean large = settings.getBoolean("large", true);
        Button resize1Btn = getView().findViewById(R.id.resize1_btn);
        resize1Btn.setText(sizes[1].x + " x " + sizes[1].y);
        if (large) {
            resize1Btn.setVisibility(View.VISIBLE);
        } else {
            resize1Btn.setVisibility(View.GONE);
        }

        // medium size option
        boolean middle = settings.getBoolean("medium", false);
        Button resize2Btn = getView().findViewById(R.id.resize2_btn);
        resize2Btn.setText(sizes[2].x + " x " + sizes[2].y);
        if (middle) {
            resize2Btn.setVisibility(View.VISIBLE);
        } else {
            resize2Btn.setVisibility(View.GONE);
        }

        // small size option
        boolean small = settings.getBoolean("small", false);
        Button resize3Btn = getView().findViewById(R.id.resize3_btn);
        resize3Btn.setText(sizes[3].x + " x " + sizes[3].y);
        if (small) {
            resize3Btn.setVisibility(View.VISIBLE);
        } else {
            resize3Btn.setVisibility(View.GONE);
        }

        // custom size option
        boolean custom = settings.getBoolean("custom", true);
        // The custom button keeps its layout text; its size comes from the dialog.
        Button resize4Btn = getView().findViewById(R.id.resize4_btn);

        if (custom) {
            resize4Btn.setVisibility(View.VISIBLE);
        } else {
            resize4Btn.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers this fragment for all six buttons, so onClick dispatches by view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_step2, container, false);
        Button resize0Btn = view.findViewById(R.id.resize0_btn);
        resize0Btn.setOnClickListener(this);
        Button resize1Btn = view.findViewById(R.id.resize1_btn);
        resize1Btn.setOnClickListener(this);
        Button resize2Btn = view.findViewById(R.id.resize2_btn);
        resize2Btn.setOnClickListener(this);
        Button resize3Btn = view.findViewById(R.id.resize3_btn);
        resize3Btn.setOnClickListener(this);
        Button resize4Btn = view.findViewById(R.id.resize4_btn);
        resize4Btn.setOnClickListener(this);
        Button cropBtn = view.findViewById(R.id.crop_btn);
        cropBtn.setOnClickListener(this);

        // Zeroed here so the batch sums kept by the tasks start fresh with each new view.
        resultSizeKb = 0;
        originalSizeKb = 0;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the view from its parent when it still has one; any exception here is ignored.
        try {
            ViewGroup parent = (ViewGroup) getView().getParent();
            if (parent != null) {
                parent.removeView(getView());
            }
        } catch (Exception e) { }
    }

    /**
     * The preset sizes here must stay equal to the labels set in onStart. The custom button only
     * opens the dialog, which calls resizeCurrent after the user confirms.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resize0_btn:
                targetWidth = 1024;
                targetHeight = 768;
                resizeCurrent();
                break;
            case R.id.resize1_btn:
                targetWidth = 800;
                targetHeight = 600;
                resizeCurrent();
                break;
            case R.id.resize2_btn:
                targetWidth = 640;
                targetHeight = 480;
                resizeCurrent();
                break;
            case R.id.resize3_btn:
                targetWidth = 480;
                targetHeight = 360;
                resizeCurrent();
                break;
            case R.id.resize4_btn:
                AlertDialog customDialog = createCustomDialog(getActivity());
                customDialog.show();
                break;
            case R.id.crop_btn:
                startCrop();
                break;
            default:
                break;
        }
    }

    /**
     * Turns imagePath into a Uri in the same three ways as resizeCurrent, then opens the crop
     * screen built by CropImage; its result arrives in onActivityResult under code 203.
     */
    public final void startCrop() {
        Uri uri;
        // A plain path is wrapped with Uri.fromFile; a file Uri string or a content Uri string is
        // parsed as it is.
        if (UriUtils.isNotContentUriString(imagePath)) {
            if (UriUtils.isFileUriString(imagePath)) {
                uri = Uri.parse(imagePath);
            } else {
                uri = Uri.fromFile(new File(imagePath));
            }
        } else {
            uri = Uri.parse(imagePath);
        }
        Intent intent = CropImage.activity(uri)
                .getIntent(getContext());
        // 203 is the crop request code checked in onActivityResult
        startActivityForResult(intent, 203);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Every result's request code is stored on the host. FileResizeTask deletes its input only
        // when the host's code is 1, so once a crop has stored 203, a later resize keeps its input
        // while that value stands.
        super.onActivityResult(requestCode, resultCode, result);
        ((PhotoResizer) getActivity()).setRequestCode(requestCode);


        // Cancelled or failed activities are ignored without a message; an OK result with any
        // other code shows the error toast.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 203) {
                CropImageView.CropResult cropResult = CropImage.getActivityResult(result);
                // The crop screen's output Uri is saved by CropTask; no progress dialog is shown
                // for it.
                new CropTask().execute(cropResult.getUri());
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prefills the fields from the saved custom size, or 1024 x 768 when none is saved. Confirming
     * parses both fields, caps each at 2048, saves them and resizes; for example 3000 and 500
     * become 2048 x 500. Text that is not an integer throws, and the catch closes the dialog
     * without saving or resizing. setCancelable(false) leaves the two buttons as the only ways to
     * close it.
     */
    public AlertDialog createCustomDialog(Activity activity) {
        final View popupView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_custom, activity.findViewById(R.id.custom_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(popupView);
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Confirmed values are saved under these keys, so the next dialog shows the last confirmed
        // size.
        int width = settings.getInt("customWidth", 1024);
        int height = settings.getInt("customHeight", 768);
        EditText customWidthTxt = popupView.findViewById(R.id.custom_width);
        EditText customHeightTxt = popupView.findViewById(R.id.custom_height);
        customWidthTxt.setText(String.valueOf(width));
        customHeightTxt.setText(String.valueOf(height));

        builder.setTitle(activity.getString(R.string.resize4_label))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.confirm_btn_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            EditText customWidthTxt = popupView.findViewById(R.id.custom_width);
                            EditText customHeightTxt = popupView.findViewById(R.id.custom_height);
                            targetWidth = Integer.valueOf(customWidthTxt.getText().toString());
                            targetHeight = Integer.valueOf(customHeightTxt.getText().toString());
                            // The field is rewritten too, although the dialog closes right after.
                            if (targetWidth > 2048) {
                                customWidthTxt.setText(String.valueOf(2048));
                                targetWidth = 2048;
                            }
                            if (targetHeight > 2048) {
                                customHeightTxt.setText(String.valueOf(2048));
                                targetHeight = 2048;
                            }
                            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("customWidth", targetWidth);
                            editor.putInt("customHeight", targetHeight);
                            // commit writes synchronously, before the resize starts.
                            editor.commit();
                            dialog.cancel();
                            resizeCurrent();
                        } catch (Exception e) {
                            dialog.cancel();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel_btn_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Name and byte size of a source, filled by readImageInfo and used for the same_name option
     * and for the original size.
     */
    public class ImageInfo {
        public String fileName;
        public long fileSize;
    }

    /**
     * For a non-content Uri, the name and size come from the file itself. For a content Uri, they
     * come from a MediaStore query. The method returns null when the query does not match exactly
     * one row, and its callers then count the original size as 0. On any exception, it returns
     * the name "Error" and size 0, which makes the reported
     * original size 0.
     */
    public final ImageInfo readImageInfo(Context context, Uri imageUri) {
        ImageInfo imageInfo = new ImageInfo();
        if (UriUtils.isNotContentUri(imageUri)) {
            // For a file Uri the path is read directly; File.length gives 0 when the file does not
            // exist.
            File imageFile = new File(imageUri.getPath());
            imageInfo.fileName = imageFile.getName();
            imageInfo.fileSize = imageFile.length();
        } else {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                // Asks only for the display name and size columns, which are read below by
                // position 0 and 1.
                cursor = cr.query(imageUri, new String[]{
                                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.SIZE},
                        null, null, null);
                if (cursor.getCount() != 1) {
                    return null;
                }
                cursor.moveToFirst();
                imageInfo.fileName = cursor.getString(0);
                // SIZE is read as text and parsed; a null or non-numeric value falls into the
                // catch.
                imageInfo.fileSize = Long.valueOf(cursor.getString(1));
            } catch (Exception e) {
                imageInfo.fileName = "Error";
                imageInfo.fileSize = 0l;
            } finally {
                // The finally block also closes the cursor on the early null return.
                if (cursor != null) cursor.close();
            }
        }
        Log.d("imageUri NAME", imageInfo.fileName);
        Log.d("imageUri SIZE", "" + imageInfo.fileSize);
        return imageInfo;
    }

    /**
     * Builds IMG_ followed by the year, the zero-padded month and day, an underscore, then the
     * second and millisecond written without padding, plus .jpg; second 7 and millisecond 45 give
     * the ending _745.jpg. Hours and minutes are not part of the name.
     */
    public final String buildFileName() {
        String resultName = "";
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added; month 3 then becomes "03".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String monthStr = "";
        String dayStr = "";
        if (month < 10) {
            monthStr = "0" + String.valueOf(month);
        } else {
            monthStr = String.valueOf(month);
        }
        if (day < 10) {
            dayStr = "0" + String.valueOf(day);
        } else {
            dayStr = String.valueOf(day);
        }
        resultName = "IMG_" + String.valueOf(year) + monthStr + dayStr + "_" + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND);

        resultName += ".jpg";

        return resultName;
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees, and any other value, mirrored ones
     * included, to 0. A read failure also gives 0. The stream is always closed here, so each
     * caller passes a freshly opened one.
     */
    public final int readExifOrientationStream(InputStream imageStream) {
        int exifRotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imageStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                exifRotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                exifRotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                exifRotate = 270;
            }
        } catch (Exception e) {
            exifRotate = 0;
        } finally {
            // The close runs whether or not parsing succeeded; a failing close is ignored.
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException e) {
            }
        }

        return exifRotate;
    }

    /**
     * Same mapping as readExifOrientationStream, but from a file path; a path that cannot be read
     * yields 0 through the catch.
     */
    public final int readExifOrientationFile(String imagePath) {
        int exifRotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                exifRotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                exifRotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                exifRotate = 270;
            }
        } catch (Exception e) {
            exifRotate = 0;
        }
        return exifRotate;
    }

    /**
     * Starts one background task for the current image: content Uri strings go to
     * StreamResizeTask, and plain paths and file Uri strings go to FileResizeTask as file Uris. In
     * batch mode the tasks' onPostExecute call back here for the next index. It shows a progress
     * dialog that the task dismisses, so it must run on the main thread.
     */
    public final void resizeCurrent() {

        if (mode == 0) {
            if (imagePath == "") {
                return;
            }

            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.resizing_label), true);
            Log.d("imageUri resize0", "" + imagePath);
            if (UriUtils.isNotContentUriString(imagePath)) {
                if (UriUtils.isFileUriString(imagePath)) {
                    new FileResizeTask().execute(Uri.parse(imagePath));
                } else {
                    new FileResizeTask().execute(Uri.fromFile(new File(imagePath)));
                }
            } else {
                new StreamResizeTask().execute(Uri.parse(imagePath));
            }
        } else if (mode == 1) {
            if (imagePaths.get(index) == "") {
                return;
            }
            // The dialog shows the one-based position: index 1 of 5 reads "2/5 - " followed by the
            // resizing label.
            progressDialog = ProgressDialog.show(getActivity(), "", String.valueOf(index + 1) + "/" + String.valueOf(count) + " - " + getString(R.string.resizing_label), true);
            if (UriUtils.isNotContentUriString(imagePaths.get(index))) {
                if (UriUtils.isFileUriString(imagePaths.get(index))) {
                    new FileResizeTask().execute(Uri.parse(imagePaths.get(index)));
                } else {
                    new FileResizeTask().execute(Uri.fromFile(new File(imagePaths.get(index))));
                }
            } else {
                new StreamResizeTask().execute(Uri.parse(imagePaths.get(index)));
            }
        }
    }

    /**
     * Saves the cropped image at full resolution as a JPEG, without scaling or rotation. The
     * output name and the original size come from the host's image path, and EXIF tags are copied
     * from that original, not from the crop output.
     */
    public class CropTask extends AsyncTask<Uri, Void, Boolean> {
        public ImageInfo imageInfo;
        public File outputFile;
        public MediaScannerConnection scanner;

        @Override
        public Boolean doInBackground(Uri... imageUri) {

            // Without mounted external storage the task fails at once and shows the error toast.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }

            if (imageUri[0] != null) {

                Uri outputUri = imageUri[0];
                Log.d("imageUri crop", "" + outputUri);
                Log.d("imageUri crop old", "" + ((PhotoResizer) getActivity()).getImagePath());
                try {
                    // Full decode at sample size 1, so the saved crop keeps every pixel of the
                    // cropped area.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    options.inPurgeable = true;
                    Bitmap resultImage = BitmapLoader.decodeStream(getActivity().getContentResolver().openInputStream(outputUri), options);

                    // The host path is taken as the original; if readImageInfo returns null here
                    // and same_name is set, the name lookup throws and the task reports failure.
                    Uri inputUri = Uri.parse(((PhotoResizer) getActivity()).getImagePath());
                    imageInfo = readImageInfo(getContext(), inputUri);

                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                    boolean same_name = settings.getBoolean("same_name", false);
                    String resultFileName;
                    if (same_name) {
                        resultFileName = imageInfo.fileName;
                    } else {
                        resultFileName = buildFileName();
                    }

                    // The quality preference is stored as a string; text that is not an integer
                    // throws and the task fails.
                    quality = Integer.valueOf(settings.getString("quality", "80"));
                    // storeBitmap returns a content Uri on SDK level Q and later and a bare path
                    // before that; getFilePath turns either into a path for File.
                    Uri resultUri = storeBitmap(resultImage, resultFileName, quality);
                    outputFile = new File(UriUtils.getFilePath(getContext(), resultUri));

                    // Runs after the JPEG is written, because the tags are saved into the written
                    // file.
                    copyExif(inputUri.toString(), outputFile.getAbsolutePath());

                    // Releases the bitmap's pixel memory before the task returns.
                    resultImage.recycle();
                    resultImage = null;
                    System.gc();
                } catch (Exception e) {
                    // Catch the read/write IO exception
                    Log.e("imageUri", e.toString());
                    return false;
                }

                // The scanner is assigned before connect because its callbacks use the field; the
                // scan finishes asynchronously, possibly after the task has returned, and the
                // connection closes once the output is scanned.
                scanner = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        scanner.scanFile(outputFile.toString(), null);
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                        scanner.disconnect();
                    }
                });
                scanner.connect();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                // Sizes are in units of 1000 bytes, truncated: 245,760 bytes gives 245. The result
                // size goes through setResultSizeKb and the original size through setOriginalSizeKb.
                resultSizeKb = (int) (outputFile.length() / 1000);
                // The original size falls back to 0 when readImageInfo returned null.
                originalSizeKb = imageInfo == null ? 0 : (int) (imageInfo.fileSize / 1000);
                ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);

                // The output is passed on as a file Uri string, whatever form storeBitmap
                // returned.
                resultUri = Uri.fromFile(outputFile).toString();
                ((PhotoResizer) getActivity()).setOutputPath(resultUri);
                ((ResizeListener) getActivity()).onResizeDone();

                Toast.makeText(getActivity(), getString(R.string.location_label) + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resizes a source given as a file Uri. It reads the bounds, decodes a downsampled bitmap,
     * scales it to the target box and rotates it by EXIF. It then saves the result, copies EXIF,
     * may delete the source and triggers a media scan. Both sizes come from the files themselves,
     * not from MediaStore.
     */
    public class FileResizeTask extends AsyncTask<Uri, Void, Boolean> {
        public File inputFile;
        public long inputSize;
        public File outputFile;
        public MediaScannerConnection scanner;

        @Override
        public Boolean doInBackground(Uri... imageUri) {

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }

            if (imageUri[0] != null) {
                Uri inputUri = imageUri[0];
                Log.d("imageUri resize", "" + inputUri);
                Log.d("imageUri resize old", "" + ((PhotoResizer) getActivity()).getImagePath());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    // The first pass only fills outWidth and outHeight, without pixels; the stream
                    // is opened again for the second pass because the first one has already been
                    // read.
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 1;
                    options.inPurgeable = true;

                    BitmapLoader.decodeStream(getActivity().getContentResolver().openInputStream(inputUri), options);

                    // The longer side picks the sample size: up to 1024 keeps 1, up to 2048 uses
                    // 2, up to 3072 uses 3, and above that 4. A 4000 x 3000 source gets 4 and
                    // decodes to 1000 x 750.
                    int max_resolution = Math.max(options.outHeight, options.outWidth);
                    boolean is_1024_2048 = (max_resolution > 1024 && max_resolution <= 2048);
                    boolean is_2048_3072 = (max_resolution > 2048 && max_resolution <= 3072);

                    if (is_1024_2048) {
                        options.inSampleSize = 2;
                    } else if (is_2048_3072) {
                        options.inSampleSize = 3;
                    } else if (max_resolution > 3072) {
                        options.inSampleSize = 4;
                    }

                    options.inJustDecodeBounds = false;
                    Bitmap sourceImage = BitmapLoader.decodeStream(getActivity().getContentResolver().openInputStream(inputUri), options);
                    // The orientation is read from the file path, since this task only receives
                    // file Uris.
                    int exifRotate = readExifOrientationFile(inputUri.getPath());

                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    // Reread here so that a ratio setting changed after onStart still applies.
                    keepRatio = settings.getBoolean("ratio", true);
                    int resizedWidth = sourceImage.getWidth();
                    int resizedHeight = sourceImage.getHeight();
                    // Fitted from the decoded, already downsampled size; sampling keeps the aspect
                    // ratio, so the fit matches that of the full image.
                    Point fitSize = fitSize(resizedWidth, resizedHeight, targetWidth, targetHeight);
                    Bitmap resultImage;
                    // Scaling comes before rotation, so the box applies to the stored pixels and a
                    // 90 or 270 turn swaps the output's sides: a 1000 x 750 decode with an 800 x
                    // 600 box fits to 800 x 600, then becomes 600 x 800.
                    if (exifRotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(exifRotate);
                        Bitmap resizedImage = Bitmap.createScaledBitmap(sourceImage, keepRatio ? fitSize.x : targetWidth, keepRatio ? fitSize.y : targetHeight, true);
                        resultImage = Bitmap.createBitmap(resizedImage, 0, 0, resizedImage.getWidth(), resizedImage.getHeight(), matrix, true);
                        resizedImage.recycle();
                        resizedImage = null;
                    } else {
                        resultImage = Bitmap.createScaledBitmap(sourceImage, keepRatio ? fitSize.x : targetWidth, keepRatio ? fitSize.y : targetHeight, true);
                    }

                    inputFile = new File(inputUri.getPath());
                    // read before the input may be deleted below
                    inputSize = inputFile.length();
                    String resultFileName;
                    boolean same_name = settings.getBoolean("same_name", false);
                    if (same_name) {
                        resultFileName = inputFile.getName();
                    } else {
                        resultFileName = buildFileName();
                    }
                    quality = Integer.valueOf(settings.getString("quality", "80"));
                    // Throws IOException when writing fails, and the catch turns that into a
                    // failed result.
                    Uri resultUri = storeBitmap(resultImage, resultFileName, quality);
                    outputFile = new File(UriUtils.getFilePath(getContext(), resultUri));
                    copyExif(inputUri.toString(), outputFile.getAbsolutePath());

                    resultImage.recycle();
                    sourceImage.recycle();
                    resultImage = null;
                    System.gc();
                } catch (Exception e) {
                    // Catch the read/write IO exception
                    Log.e("Error imageUri", e.toString());
                    return false;
                }

                // The source is deleted only when the host's request code is 1, and only after the
                // output was written; a failure returns earlier and leaves the source in place.
                // The result of delete is not checked.
                final boolean deleteInput = ((PhotoResizer) getActivity()).getRequestCode() == 1;
                if (deleteInput) {
                    inputFile.delete();
                }

                // When the source was deleted, its path is scanned as well, so the media index
                // drops the removed file.
                scanner = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        scanner.scanFile(outputFile.toString(), null);
                        if (deleteInput) {
                            scanner.scanFile(inputFile.toString(), null);
                        }
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                        // Scans complete in the order queued: the connection closes after the last.
                        if (!deleteInput || path.equals(inputFile.toString())) scanner.disconnect();
                    }
                });
                scanner.connect();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed first, because both outcomes below may start the next image with a new
            // dialog.
            progressDialog.dismiss();

            if (result) {
                if (mode == 0) {

                    // Single mode reports this one image; inputSize was read before any deletion.
                    resultSizeKb = (int) (outputFile.length() / 1000);
                    originalSizeKb = (int) (inputSize / 1000);
                    ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                    ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);

                    resultUri = Uri.fromFile(outputFile).toString();
                    ((PhotoResizer) getActivity()).setOutputPath(resultUri);
                    ((ResizeListener) getActivity()).onResizeDone();

                    Toast.makeText(getActivity(), getString(R.string.location_label) + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } else if (mode == 1) {
                    // Each image is truncated before it is added: outputs of 245,760 and 100,999
                    // bytes sum to 245 + 100 = 345.
                    resultSizeKb += (int) (outputFile.length() / 1000);
                    originalSizeKb += (int) (inputSize / 1000);
                    resizedPaths.add(Uri.fromFile(outputFile).toString());
                    // Advancing before the check ends the batch exactly when the last image is
                    // done; otherwise resizeCurrent starts the next image, so only one task runs
                    // at a time.
                    index += 1;
                    if (index == count) {
                        ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                        ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);
                        ((PhotoResizer) getActivity()).setResultPaths(resizedPaths);
                        ((ResizeListener) getActivity()).onResizeDone();

                        // The batch toast names the shared folder instead of each output path.
                        Toast.makeText(getActivity(), getString(R.string.location_label) + "Pictures/photoresizer/", Toast.LENGTH_LONG).show();
                    } else {
                        resizeCurrent();
                    }
                }
            } else {
                // A failure in single mode only shows the toast; the host is not told.
                if (mode == 0) {
                    Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
                } else if (mode == 1) {
                    // A failed image still advances the batch and adds no path or size; when the
                    // last index is passed, the host gets the totals of the successful images.
                    index += 1;
                    Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
                    if (index == count) {
                        ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                        ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);
                        ((PhotoResizer) getActivity()).setResultPaths(resizedPaths);
                        ((ResizeListener) getActivity()).onResizeDone();
                    } else {
                        resizeCurrent();
                    }
                }
            }
        }
    }

    /**
     * Resizes a source given as a content Uri by the same steps as FileResizeTask. It reads the
     * orientation from a stream and the name and size from MediaStore through readImageInfo, and
     * it never deletes the source. The source is opened three times: for the bounds, the pixels
     * and the EXIF data.
     */
    public class StreamResizeTask extends AsyncTask<Uri, Void, Boolean> {
        public MediaScannerConnection scanner;
        public File outputFile;
        public ImageInfo imageInfo;

        @Override
        public Boolean doInBackground(Uri... imageUri) {

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }

            if (imageUri[0] != null) {
                Uri inputUri = imageUri[0];
                Log.d("imageUri stream", inputUri.toString());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 1;
                    options.inPurgeable = true;

                    BitmapLoader.decodeStream(getActivity().getContentResolver().openInputStream(inputUri), options);

                    // Same sample-size steps as FileResizeTask: a longest side of 1500 pixels
                    // decodes at half size with sample size 2.
                    int max_resolution = Math.max(options.outHeight, options.outWidth);
                    boolean is_1024_2048 = (max_resolution > 1024 && max_resolution <= 2048);
                    boolean is_2048_3072 = (max_resolution > 2048 && max_resolution <= 3072);

                    if (is_1024_2048) {
                        options.inSampleSize = 2;
                    } else if (is_2048_3072) {
                        options.inSampleSize = 3;
                    } else if (max_resolution > 3072) {
                        options.inSampleSize = 4;
                    }

                    options.inJustDecodeBounds = false;
                    Bitmap sourceImage = BitmapLoader.decodeStream(getActivity().getContentResolver().openInputStream(inputUri), options);
                    // Returns null when the query does not match exactly one row; with same_name
                    // set, the name lookup below then throws and the task fails.
                    imageInfo = readImageInfo(getActivity(), inputUri);
                    // readExifOrientationStream closes this stream itself.
                    int exifRotate = readExifOrientationStream(getActivity().getContentResolver().openInputStream(inputUri));

                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    keepRatio = settings.getBoolean("ratio", true);
                    int resizedWidth = sourceImage.getWidth();
                    int resizedHeight = sourceImage.getHeight();
                    Point fitSize = fitSize(resizedWidth, resizedHeight, targetWidth, targetHeight);

                    Bitmap resultImage;
                    if (exifRotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(exifRotate);
                        Bitmap resizedImage = Bitmap.createScaledBitmap(sourceImage, keepRatio ? fitSize.x : targetWidth, keepRatio ? fitSize.y : targetHeight, true);
                        resultImage = Bitmap.createBitmap(resizedImage, 0, 0, resizedImage.getWidth(), resizedImage.getHeight(), matrix, true);
                        resizedImage.recycle();
                        resizedImage = null;
                    } else {
                        resultImage = Bitmap.createScaledBitmap(sourceImage, keepRatio ? fitSize.x : targetWidth, keepRatio ? fitSize.y : targetHeight, true);
                    }
                    String resultFileName;
                    boolean same_name = settings.getBoolean("same_name", false);
                    if (same_name) {
                        resultFileName = imageInfo.fileName;
                    } else {
                        resultFileName = buildFileName();
                    }
                    quality = Integer.valueOf(settings.getString("quality", "80"));
                    Uri resultUri = storeBitmap(resultImage, resultFileName, quality);
                    outputFile = new File(UriUtils.getFilePath(getContext(), resultUri));
                    copyExif(inputUri.toString(), outputFile.getAbsolutePath());

                    resultImage.recycle();
                    sourceImage.recycle();
                    resultImage = null;
                    System.gc();
                } catch (Exception e) {
                    // Catch the read/write IO exception
                    Log.e("imageUri", e.toString());
                    return false;
                }

                scanner = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        scanner.scanFile(outputFile.toString(), null);
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                        scanner.disconnect();
                    }
                });
                scanner.connect();

                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                if (mode == 0) {
                    resultSizeKb = (int) (outputFile.length() / 1000);
                    // A null imageInfo counts the original as 0, here and in the batch sum below.
                    originalSizeKb = imageInfo == null ? 0 : (int) (imageInfo.fileSize / 1000);
                    ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                    ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);

                    resultUri = Uri.fromFile(outputFile).toString();
                    ((PhotoResizer) getActivity()).setOutputPath(resultUri);
                    ((ResizeListener) getActivity()).onResizeDone();

                    Toast.makeText(getActivity(), getString(R.string.location_label) + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } else if (mode == 1) {
                    resultSizeKb += (int) (outputFile.length() / 1000);
                    originalSizeKb += imageInfo == null ? 0 : (int) (imageInfo.fileSize / 1000);
                    resizedPaths.add(Uri.fromFile(outputFile).toString());
                    index += 1;
                    if (index == count) {
                        ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                        ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);
                        ((PhotoResizer) getActivity()).setResultPaths(resizedPaths);
                        ((ResizeListener) getActivity()).onResizeDone();

                        Toast.makeText(getActivity(), getString(R.string.location_label) + "Pictures/photoresizer/", Toast.LENGTH_LONG).show();
                    } else {
                        resizeCurrent();
                    }
                }
            } else {
                if (mode == 0) {
                    Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
                } else if (mode == 1) {
                    index += 1;
                    Toast.makeText(getActivity(), getString(R.string.error_label), Toast.LENGTH_SHORT).show();
                    if (index == count) {
                        ((PhotoResizer) getActivity()).setResultSizeKb(resultSizeKb);
                        ((PhotoResizer) getActivity()).setOriginalSizeKb(originalSizeKb);
                        ((PhotoResizer) getActivity()).setResultPaths(resizedPaths);
                        ((ResizeListener) getActivity()).onResizeDone();
                    } else {
                        resizeCurrent();
                    }
                }
            }
        }
    }

    /**
     * Returns the largest size with the source's aspect ratio that fits in the target box. hN and
     * hR are the height-to-width ratios of the box and the source; when the source is relatively
     * as tall as the box or taller, height is bound, otherwise width is. A 1000 x 500 source in an
     * 800 x 600 box gives 800 x 400; a 500 x 1000 source gives 300 x 600. Results are truncated to
     * whole pixels, and the parameters shadow the target fields.
     */
    public final Point fitSize(int origWidth, int origHeight, int targetWidth, int targetHeight) {

        float hN = (float) targetHeight / targetWidth;
        float hR = (float) origHeight / origWidth;

        Point fitSize = new Point(0, 0);
        if (hN <= hR) {
            fitSize.x = (int) ((float) targetHeight / hR);
            fitSize.y = targetHeight;
        } else if (hN > hR) {
            fitSize.x = targetWidth;
            fitSize.y = (int) ((float) targetWidth * hR);
        }

        return fitSize;
    }

    /**
     * Copies a fixed list of tags, each only when the source has it, then saves them into the new
     * file. Orientation is not among them, since the resize tasks already turn the pixels. Any
     * failure is logged and swallowed, so the output just carries fewer tags.
     */
    public final void copyExifTags(ExifInterface old_exif, ExifInterface new_exif) {
        try {
            // The SDK checks gate groups of tags by platform level; on any level at or above
            // HONEYCOMB every branch runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (old_exif.getAttribute("FNumber") != null) {
                    new_exif.setAttribute("FNumber", old_exif.getAttribute("FNumber"));
                }
                if (old_exif.getAttribute("ExposureTime") != null) {
                    new_exif.setAttribute("ExposureTime", old_exif.getAttribute("ExposureTime"));
                }
                if (old_exif.getAttribute("ISOSpeedRatings") != null) {
                    new_exif.setAttribute("ISOSpeedRatings", old_exif.getAttribute("ISOSpeedRatings"));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (old_exif.getAttribute("GPSAltitude") != null) {
                    new_exif.setAttribute("GPSAltitude", old_exif.getAttribute("GPSAltitude"));
                }
                if (old_exif.getAttribute("GPSAltitudeRef") != null) {
                    new_exif.setAttribute("GPSAltitudeRef", old_exif.getAttribute("GPSAltitudeRef"));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if (old_exif.getAttribute("FocalLength") != null) {
                    new_exif.setAttribute("FocalLength", old_exif.getAttribute("FocalLength"));
                }
                if (old_exif.getAttribute("GPSDateStamp") != null) {
                    new_exif.setAttribute("GPSDateStamp", old_exif.getAttribute("GPSDateStamp"));
                }
                if (old_exif.getAttribute("GPSProcessingMethod") != null) {
                    new_exif.setAttribute("GPSProcessingMethod", old_exif.getAttribute("GPSProcessingMethod"));
                }
                if (old_exif.getAttribute("GPSTimeStamp") != null) {
                    new_exif.setAttribute("GPSTimeStamp", "" + old_exif.getAttribute("GPSTimeStamp"));
                }
            }
            if (old_exif.getAttribute("Flash") != null) {
                new_exif.setAttribute("Flash", old_exif.getAttribute("Flash"));
            }
            if (old_exif.getAttribute("GPSLatitude") != null) {
                new_exif.setAttribute("GPSLatitude", old_exif.getAttribute("GPSLatitude"));
            }
            if (old_exif.getAttribute("GPSLatitudeRef") != null) {
                new_exif.setAttribute("GPSLatitudeRef", old_exif.getAttribute("GPSLatitudeRef"));
            }
            if (old_exif.getAttribute("GPSLongitude") != null) {
                new_exif.setAttribute("GPSLongitude", old_exif.getAttribute("GPSLongitude"));
            }
            if (old_exif.getAttribute("GPSLongitudeRef") != null) {
                new_exif.setAttribute("GPSLongitudeRef", old_exif.getAttribute("GPSLongitudeRef"));
            }
            if (old_exif.getAttribute("Make") != null) {
                new_exif.setAttribute("Make", old_exif.getAttribute("Make"));
            }
            if (old_exif.getAttribute("Model") != null) {
                new_exif.setAttribute("Model", old_exif.getAttribute("Model"));
            }
            if (old_exif.getAttribute("WhiteBalance") != null) {
                new_exif.setAttribute("WhiteBalance", old_exif.getAttribute("WhiteBalance"));
            }
            // Writes the collected tags into the file that the new ExifInterface was opened on.
            new_exif.saveAttributes();
        } catch (Exception e) {
            Log.e(getTag(), "Fail to save Exif!");
        }
    }

    /**
     * Reads the source tags by path for plain paths and file Uri strings, or through the content
     * resolver for content Uris. The target is always a file path, so its tags can be saved. An
     * IOException from either open is logged, and the output then keeps no copied tags.
     */
    public final void copyExif(String oldPath, String newPath) {

        Log.d("imageUri oldfileName", oldPath);
        Log.d("imageUri newFileName", newPath);
        if (UriUtils.isNotContentUriString(oldPath)) {
            String srcPath;
            if (UriUtils.isFileUriString(oldPath)) {
                srcPath = Uri.parse(oldPath).getPath();
            } else {
                srcPath = oldPath;
            }
            try {
                ExifInterface oldExif = new ExifInterface(srcPath);
                ExifInterface newExif = new ExifInterface(newPath);

                copyExifTags(oldExif, newExif);
            } catch (IOException e) {
                // Could not save exif
                Log.d("imageUri saveExifInfo", "Error1 " + e.getMessage());
            }
        } else {
            // try-with-resources closes the source stream once the tags are read.
            try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(oldPath))) {
                ExifInterface oldExif = new ExifInterface(in);
                ExifInterface newExif = new ExifInterface(newPath);

                copyExifTags(oldExif, newExif);

            } catch (IOException e) {
                // Could not save exif
                Log.d("imageUri saveExifInfo", "Error2 " + e.getMessage());
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG in a photoresizer folder under Pictures. On SDK level Q and later
     * it inserts a MediaStore row and returns its content Uri; before that it writes the file
     * directly and returns a Uri parsed from the bare path. Any IOException reaches the caller,
     * and the tasks count it as a failure.
     */
    public final Uri storeBitmap(Bitmap imageBitmap, String fileName, int quality) throws IOException {

        Uri resultUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
            // RELATIVE_PATH places the file in the same Pictures/photoresizer folder that older
            // levels write to and that the batch toast names.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "photoresizer");

            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = null;

            try {

                // insert returns null when no row was created, which is treated as a write
                // failure.
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                try (OutputStream stream = resolver.openOutputStream(uri)) {
                    if (stream == null) {
                        throw new IOException("Failed to open output stream.");
                    }

                    // compress returns false when encoding fails; that is raised as IOException so
                    // the new row is removed below.
                    if (!imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                        throw new IOException("Failed to save bitmap.");
                    }
                }

                resultUri = uri;

            } catch (IOException e) {
                if (uri != null) {
                    // Don't leave an orphan entry in the MediaStore
                    resolver.delete(uri, null, null);
                }
                // Rethrown after the cleanup so that the calling task reports failure.
                throw e;
            }
        } else {

            // mkdir creates only the last folder, so the public Pictures folder has to exist
            // already.
            File storagePath = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)+ "/photoresizer");
            if (!storagePath.exists())
                storagePath.mkdir();
            File myImage = new File(storagePath, fileName);

            // FileOutputStream replaces any existing file of the same name, which matters when
            // same_name is on.
            FileOutputStream imageOutStream = new FileOutputStream(myImage);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, imageOutStream);
            imageOutStream.flush();
            imageOutStream.close();

            // The returned Uri has no scheme, only the path; UriUtils.getFilePath in the tasks
            // turns it back into a path.
            resultUri = Uri.parse(myImage.getAbsolutePath());
        }

        return resultUri;
    }
}
