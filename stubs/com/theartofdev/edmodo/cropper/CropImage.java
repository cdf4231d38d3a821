/*
 * Stand-in for the image-cropper library's CropImage, which no registry here serves: only the
 * members this app calls, backed by the stand-in CropImageActivity.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /** The extra that carries the uri of the image to crop to CropImageActivity. */
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** CropImageActivity hands back the cropped image's uri as the result intent's data. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        return new CropImageView.CropResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
        }
    }
}
