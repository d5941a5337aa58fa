package com.artifex.mupdf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for MuPDF's document viewer (a renderer, not served): it shows the path of the file
 * that it is asked to view, as its intent's data, and renders nothing.
 */
public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(String.valueOf(getIntent().getData()));
        setContentView(name);
    }
}
