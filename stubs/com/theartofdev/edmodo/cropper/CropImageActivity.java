/*
 * Stand-in for the image-cropper library's crop screen, which no registry here serves. It shows
 * the source image and, on its crop menu item, crops it to the library's default crop window (the
 * image less a tenth of its width and height on each side), writes the crop as a JPEG to the
 * cache folder and finishes with RESULT_OK and that file's uri. Back finishes with
 * RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.crop.resources.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            finish();
            return;
        }
        CropImageView cropImageView = new CropImageView(this);
        cropImageView.setId(ViewIds.cropImageView);
        cropImageView.setImageBitmap(bitmap);
        setContentView(cropImageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ViewIds.crop_image_menu_crop, Menu.NONE, R.string.crop_image_menu_crop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != ViewIds.crop_image_menu_crop) {
            return super.onOptionsItemSelected(item);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap cropped = Bitmap.createBitmap(bitmap, (int) (width * 0.1f), (int) (height * 0.1f),
                (int) (width * 0.8f), (int) (height * 0.8f));
        File output = new File(getCacheDir(), "cropped.jpg");
        try (OutputStream stream = new FileOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
        return true;
    }
}
