/*
 * Shows the last step of a resize flow: it reports how the file size changed and lets the user
 * share the result or start over. onStart reads the source type from the hosting PhotoResizer
 * activity, then reads either the single output path or the list of result paths. onClick relies
 * on onStart having run first, because sharing reads those fields. onCreateView reads the original
 * and result sizes from the same activity. The host must be a PhotoResizer and also implement
 * RestartCallback, since both casts are unchecked.
 */
package app.imageloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.xllusion.app.photoresizer.PhotoResizer;
import com.xllusion.app.photoresizer.R;

import java.util.ArrayList;

public class ResultFragment extends Fragment implements View.OnClickListener {

	/**
	 * Decides whether onClick shares resultUri or imagePaths; any value other than 0 or 1 makes
	 * the share button do nothing.
	 */
	public int mode = 0;// 0: single image, 1: multiple images
	/**
	 * "-1" marks that there is no output path, and the single-image share is skipped while the
	 * field holds it.
	 */
	public String resultUri = "-1";
	/**
	 * Set only when mode is 1, and onClick iterates it only in that mode.
	 */
	public ArrayList<String> imagePaths;

	// callback to the main activity when the restart button is clicked
	public interface RestartCallback {
		public void onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
		// These fields are refreshed on every start, so returning to this screen picks up the
		// activity's latest result.
		mode = ((PhotoResizer) getActivity()).getSourceType();
		if (mode == 0)
			resultUri = ((PhotoResizer) getActivity()).getOutputPath();
		else if (mode == 1)
			imagePaths = ((PhotoResizer) getActivity()).getResultPaths();

		// set the step title
		TextView stepText = getActivity().findViewById(
				R.id.step_txt);
		stepText.setText(R.string.step3_label);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View resultView = inflater.inflate(R.layout.fragment_step3, container,
				false);

		TextView saveTxt = resultView.findViewById(R.id.save_txt);

		int sizeTo = ((PhotoResizer) getActivity()).getResultSizeKb();
		int sizeFrom = ((PhotoResizer) getActivity()).getOriginalSizeKb();
		// Integer percentage change, for example 200KB to 150KB gives (150-200)/200*100 = -25,
		// truncated toward zero by the cast. The percentage is left out when sizeFrom is 0, which
		// avoids dividing by zero.
		if (sizeFrom != 0) {
			saveTxt.setText(getString(R.string.file_size_label) + ": "
					+ sizeFrom + "KB"+ "  ->  " + sizeTo + "KB"
					+ " (" + (int) ((float) (sizeTo - sizeFrom) / sizeFrom * 100) + "%)");
		} else saveTxt.setText(getString(R.string.file_size_label) + ": "
		+ sizeTo + "KB");

		Button shareBtn = resultView.findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(this);

		Button restartBtn = resultView.findViewById(R.id.restart_btn);
		restartBtn.setOnClickListener(this);

		return resultView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Detaches the view from its parent; any exception, such as a null view, is ignored.
			ViewGroup vg = (ViewGroup) getView().getParent();
			if (vg != null)
				vg.removeView(getView());
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.share_btn) {

			if (mode == 0) {
				if (!resultUri.equals("-1")) {
					Log.e("imageUri", "Share image: " + resultUri );
					Uri imageUri = Uri.parse(resultUri);
					Log.e("imageUri", "Share image uri: " + resultUri );

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());

					try {
						// start the sharing activity using stored item title
						startActivity(Intent.createChooser(shareIntent,
								getString(R.string.share_label)));
					} catch (ActivityNotFoundException anfe) {
						// Shown when no app can handle the share chooser.
						Toast.makeText(getActivity(),
								getString(R.string.error_label),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (mode == 1) {
				ArrayList<Uri> uris = new ArrayList<>();
				// Each path is parsed exactly as stored, so a plain file path yields a Uri without
				// a scheme.
				for (int i = 0; i < imagePaths.size(); i++) {
					Log.e("imageUri", "Share image: " + imagePaths.get(i) );
					Uri imageUri = Uri.parse(imagePaths.get(i));
					uris.add(imageUri);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());

				try {
					// start the sharing activity using stored item title
					startActivity(Intent.createChooser(shareIntent,
							getString(R.string.share_label)));
				} catch (ActivityNotFoundException anfe) {
					Toast.makeText(getActivity(),
							getString(R.string.error_label),
							Toast.LENGTH_SHORT).show();
				}
			}

		} else if (v.getId() == R.id.restart_btn) {

			((RestartCallback) getActivity()).onRestart();

		}

	}

}
