package com.xllusion.app.photoresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoResizerTest {

    @Test
    public void startShowsStepOne() {
        PhotoResizer activity = Robolectric.buildActivity(PhotoResizer.class).setup().get();
        TextView stepText = activity.findViewById(R.id.step_txt);
        assertEquals(activity.getString(R.string.step1_label), stepText.getText().toString());
        for (int id : new int[]{R.id.select_btn, R.id.capture_btn, R.id.file_btn, R.id.settings_btn}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
