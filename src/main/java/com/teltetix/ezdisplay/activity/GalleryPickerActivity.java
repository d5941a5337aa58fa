/*
 * Activity that only sets gallery_picker as its content view on creation, with no other logic.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.mitenor.R;

public class GalleryPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_picker);
    }
}
