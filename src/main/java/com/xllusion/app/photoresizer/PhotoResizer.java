/*
 * Runs the three-step flow by swapping step fragments into one container: step 1 calls
 * onImageSelected, step 2 calls onResizeDone, and the result step calls onRestart to go back to
 * step 1. Each switch builds a new fragment. The steps therefore share their data only through
 * this activity's fields, which earlier steps set and later steps read back through the getters.
 */
package com.xllusion.app.photoresizer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.imageloader.ResultFragment;
import app.imageloader.SelectImageFragment;
import app.imageloader.Step2Fragment;

import java.util.ArrayList;

/**
 * Launcher activity. It shows the step title above one step fragment at a time and holds what the
 * steps hand on to each other: the request code, the source type (0: a single image, 1:
 * several images), the chosen image paths, the output paths, and the result and original sizes
 * in KB.
 */
public class PhotoResizer extends FragmentActivity implements SelectImageFragment.ImageCallback,
        Step2Fragment.ResizeListener, ResultFragment.RestartCallback {

    /**
     * Starts at 0; the permission test expects it to still be 0 when no source activity was
     * launched.
     */
    private int requestCode = 0;
    private int sourceType = 0;
    /**
     * Defaults used until a step sets them: an empty image path here and "-1" as the output path
     * below.
     */
    private String imagePath = "";
    /**
     * Both lists are null until a step sets them, and the getters return the stored list itself.
     */
    private ArrayList<String> imagePaths;
    private ArrayList<String> resultPaths;
    private String outputPath = "-1";
    private int resultSizeKb = 0;
    private int originalSizeKb = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // On recreation the fragment manager restores the current step itself, so step 1 is only
        // added on a fresh start.
        if (savedInstanceState == null) {
            showStep(new SelectImageFragment());
        }
    }

    private void showStep(Fragment step) {
        // replace leaves this fragment as the only one in the container, and with no back stack
        // entry Back does not return to an earlier step; the commit runs later on the main looper.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, step).commit();
    }

    @Override
    public void onImageSelected() {
        showStep(new Step2Fragment());
    }

    @Override
    public void onResizeDone() {
        showStep(new ResultFragment());
    }

    @Override
    public void onRestart() {
        showStep(new SelectImageFragment());
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    public ArrayList<String> getResultPaths() {
        return resultPaths;
    }

    public void setResultPaths(ArrayList<String> resultPaths) {
        this.resultPaths = resultPaths;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public int getResultSizeKb() {
        return resultSizeKb;
    }

    public void setResultSizeKb(int resultSizeKb) {
        this.resultSizeKb = resultSizeKb;
    }

    public int getOriginalSizeKb() {
        return originalSizeKb;
    }

    public void setOriginalSizeKb(int originalSizeKb) {
        this.originalSizeKb = originalSizeKb;
    }
}
