package com.xllusion.app.photoresizer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the "settings" preferences that the steps read: the size buttons shown in step 2, keeping
 * the aspect ratio and the file name, and the JPEG quality.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.settings);
    }
}
