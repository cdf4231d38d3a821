package app.imageloader;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.xllusion.app.photoresizer.FileExplorer;
import com.xllusion.app.photoresizer.PhotoResizer;
import com.xllusion.app.photoresizer.R;
import com.xllusion.app.photoresizer.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Step-one screen offering camera capture, gallery, file explorer and settings. Each launch
 * records a request code with setRequestCode and a source type with setSourceType on PhotoResizer.
 * onActivityResult routes the result by that same request code.
 */
public class SelectImageFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Set before the camera starts and when a gallery result arrives. It may be null when the
	 * fragment is recreated, so the capture path is also kept in preferences.
	 */
	public Uri imageUri = null;

	// callback to the main activity when an image has been selected
	public interface ImageCallback {
		public void onImageSelected();
	}

	@Override
	public void onStart() {
		super.onStart();
		TextView stepText = getActivity().findViewById(
				R.id.step_txt);
		stepText.setText(R.string.step1_label);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View selView = inflater.inflate(R.layout.fragment_step1, container,
				false);

		Button selectBtn = selView.findViewById(R.id.select_btn);
		selectBtn.setOnClickListener(this);

		Button captureBtn = selView.findViewById(R.id.capture_btn);
		captureBtn.setOnClickListener(this);

		Button fileBtn = selView.findViewById(R.id.file_btn);
		fileBtn.setOnClickListener(this);

		Button settingsBtn = selView.findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(this);

		return selView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			ViewGroup vg = (ViewGroup) getView().getParent();
			if (vg != null)
				vg.removeView(getView());
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.capture_btn) {
			// Without storage permission, the click only asks for it and returns. Nothing is
			// launched on this click. Request code 101 stays apart from the activity codes 0 to 3.
			boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission) {
				// 101: write external storage permission request
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						101);
				return;
			}
			// request code 1: capture an image with the camera
			((PhotoResizer) getActivity())
					.setRequestCode(1);

			// Take picture from camera
			// create Intent to take a picture and return control to the calling
			// application
			File photo = null;
			try {
				try {
					// createImageFile only builds the File object; the camera app writes the file.
					// An IOException leaves photo null, which shows error "0" and then error "1"
					// below.
					photo = createImageFile();
					imageUri = Uri.fromFile(photo);
				} catch (IOException e2) {
					Toast.makeText(getActivity(),
							getString(R.string.error_label) + "0", Toast.LENGTH_SHORT)
							.show();
				}
				if (photo != null) {
					// The path is saved with commit, which writes synchronously, before the camera
					// starts. It is still available if imageUri is lost before the result arrives.
					SharedPreferences settings = getActivity()
							.getSharedPreferences("settings",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("capture_uri", imageUri.getPath());
					editor.commit();

					// allow handing a file:// uri to the camera app
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());

					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// the camera app writes the picture to this file
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

					// start the image capture Intent
					startActivityForResult(captureIntent,
							1);

				} else {
					Toast.makeText(getActivity(),
							getString(R.string.error_label) + "1", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				// Any other failure is logged and shown as an error. The source type below is
				// still set to 0.
				Log.d("Capture", e.getMessage());
				Toast.makeText(getActivity(), getString(R.string.error_label),
						Toast.LENGTH_SHORT).show();
			}
			// source type 0: a single image
			((PhotoResizer) getActivity()).setSourceType(0);
		}

		else if (v.getId() == R.id.file_btn) {
			boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						101);
				return;
			}
			// request code 2: select images with the file explorer
			((PhotoResizer) getActivity()).setRequestCode(2);

			try {
				// use FileExplorer to select an image from the SD card
				Intent fileIntent = new Intent(getActivity(),
						FileExplorer.class);
				// ActivityNotFoundException is ignored, and source type 1 is still set afterwards.
				startActivityForResult(fileIntent, 2);
			} catch (ActivityNotFoundException e) {
			}
			// source type 1: multiple images
			((PhotoResizer) getActivity()).setSourceType(1);
		} else if (v.getId() == R.id.settings_btn) {
			// show the settings screen
			Intent prefsIntent = new Intent(getContext(), Settings.class);
			startActivity(prefsIntent);
		} else if (v.getId() == R.id.select_btn) {
			boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						101);
				return;
			}
			// choose an image from the photo gallery
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// request code 3: select one or more images
				((PhotoResizer) getActivity())
						.setRequestCode(3);
				try {
					// ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE can return several images as
					// ClipData or one through getData. Request code 3 in onActivityResult handles
					// both.
					Intent photoIntent = new Intent();
					photoIntent.setType("image/*");
					photoIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					photoIntent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(photoIntent,
									"Select Photos"),
							3);
					((PhotoResizer) getActivity())
							.setSourceType(1);
				} catch (Exception ex) {
					// request code 0: pick a single image from the gallery
					((PhotoResizer) getActivity())
							.setRequestCode(0);
					// Fallback when the chooser cannot be started: a single pick through
					// ACTION_PICK under code 0. setSourceType runs only if this launch succeeds.
					try {
						Intent photoPickerIntent = new Intent(
								Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(photoPickerIntent,
								0);
						((PhotoResizer) getActivity())
								.setSourceType(0);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								getString(R.string.error_label),
								Toast.LENGTH_SHORT).show();
					}

				}
			} else {
				// request code 0: pick a single image from the gallery
				((PhotoResizer) getActivity())
						.setRequestCode(0);
				try {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(photoPickerIntent,
							0);
					((PhotoResizer) getActivity())
							.setSourceType(0);
				} catch (Exception e) {
					Toast.makeText(getActivity(),
							getString(R.string.error_label),
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	// helper method to create an image file to store the camera image
	public final File createImageFile() throws IOException {
		// file name
		// get a Calendar object set to the current date and time
		Calendar imageCal = Calendar.getInstance();
		imageCal.setTime(new Date());
		int cyear = imageCal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is 0 and the +1 gives 1. Month and day are
		// padded to two digits.
		int cmonth = imageCal.get(Calendar.MONTH) + 1;
		int cday = imageCal.get(Calendar.DAY_OF_MONTH);
		int csec = imageCal.get(Calendar.SECOND);
		int cmilsec = imageCal.get(Calendar.MILLISECOND);
		// Format is year, month, day, "_", then second and millisecond with no padding. For
		// example, second 5 and millisecond 30 give "_530".
		String thisDate = "" + cyear
				+ (cmonth < 10 ? "0" + String.valueOf(cmonth) : cmonth)
				+ (cday < 10 ? "0" + String.valueOf(cday) : cday) + "_" + csec
				+ cmilsec;
		String imageFileName = thisDate + ".jpg";
		// file path
		File imageRoot = null;
		// Files go in the public Pictures directory; the directory is not created here.
		imageRoot = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// full file
		File file = new File(imageRoot, imageFileName);
		// return the File
		return file;
	}

	// helper method to ask the media scanner to add the captured image
	public final void scanImageFile() {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Requires imageUri to be set. A null imageUri throws here, and the camera branch of
		// onActivityResult catches it.
		File imgFile = new File(imageUri.getPath());
		Uri imageFileUri = Uri.fromFile(imgFile);
		mediaScanIntent.setData(imageFileUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// make sure we have a result


		if (resultCode == Activity.RESULT_OK) {
			// store the request code in PhotoResizer
			((PhotoResizer) getActivity()).setRequestCode(requestCode);

			// retrieve the URI of the selected image
			if (requestCode == 0) {

				// Null data or a failed lookup ends in the error toast, and onImageSelected is
				// then not called.
				try {
					// returning from Gallery photo selection
					imageUri = data.getData();
					Log.d("imageUri before", "" + imageUri);
                    // This may hold the uri string instead of a path when the provider gives no
                    // usable DATA column.
                    String filePath = UriUtils.getFilePath(getContext(), imageUri);
					((PhotoResizer) getActivity()).setImagePath(filePath);
                    Log.d("imageUri after", "" + filePath);

					((ImageCallback) getActivity()).onImageSelected();
				} catch (Exception e) {
					Toast.makeText(getActivity(),
							getString(R.string.error_label), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (requestCode == 1) {
				// returning from camera
				try {
					// imageUri is null when the fragment was recreated while the camera was open.
					// The path saved at capture time is used instead.
					if (imageUri == null) {
						// retrieve the captured image Uri from preferences
						SharedPreferences settings = getActivity()
								.getSharedPreferences("settings",
										Context.MODE_PRIVATE);
						String uritxt = settings.getString("capture_uri", "");
						// nothing stored
						if (uritxt == "") {
							Toast.makeText(getActivity(),
									getString(R.string.error_label),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// parse the Uri to add to media store
						imageUri = Uri.fromFile(new File(uritxt));
					}
					// add to media store for the app
					scanImageFile();

					((PhotoResizer) getActivity()).setImagePath(imageUri
							.getPath());
					((ImageCallback) getActivity()).onImageSelected();
					Log.e("imageUri.getPath()", imageUri.getPath());

				} catch (Exception e) {
					Toast.makeText(getActivity(),
							getString(R.string.error_label), Toast.LENGTH_SHORT)
							.show();
				}
			} else if (requestCode == 2) {
				// file image selected
				ArrayList<String> images = data.getStringArrayListExtra("paths");
				((PhotoResizer) getActivity()).setImagePaths(images);
				Log.e(getTag(),
						String.valueOf(images.size()) + " images to resize...");
				for (int i = 0; i < images.size(); i++){
					Log.e(getTag(), images.get(i));
				}
				((ImageCallback) getActivity()).onImageSelected();
			} else if (requestCode == 3) {
				Log.d("imageUri SELECT_IMAGES", "SELECT_IMAGES: " + data.getClipData() );
				// ClipData is present when the picker returned it; otherwise the single result is
				// in getData.
				if ((data.getClipData() != null)) {
					// multiple selection
					Log.d("imageUri SELECT_IMAGES", "getClipData not null");

					ArrayList<String> images = new ArrayList<String>();
					int count = data.getClipData().getItemCount();
					for (int i = 0; i < count; i++) {
						Uri uri = data.getClipData().getItemAt(i).getUri();
						Log.d("imageUri before" + i, "" + uri);

						// Each entry is a file path, or the uri string when the lookup fails.
						String filePath = UriUtils.getFilePath(getContext(), uri);

                        Log.d("imageUri after" + i, "" + filePath );
						images.add(filePath);
					}
					((PhotoResizer) getActivity()).setImagePaths(images);
					((PhotoResizer) getActivity())
							.setSourceType(1);
				} else {
					// single selection
					if ((data.getData() != null)) {
						imageUri = data.getData();
                        Log.d("imageUri before", "" + imageUri);
                        String filePath = UriUtils.getFilePath(getContext(), imageUri);
						((PhotoResizer) getActivity())
								.setImagePath(filePath);
                        Log.d("imageUri after", "" + filePath);
						((PhotoResizer) getActivity())
								.setSourceType(0);
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_label),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				((ImageCallback) getActivity()).onImageSelected();
			} else {
				Toast.makeText(getActivity(), getString(R.string.error_label),
						Toast.LENGTH_SHORT).show();

			}
		}
	}


}
