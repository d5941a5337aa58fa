/*
 * Abstract SketchFragment subclass whose onStop override only calls the superclass.
 */
package com.teltetix.ezdisplay.activity;

public abstract class SketchableBaseFragment extends SketchFragment{
    @Override
    public void onStop() {
        super.onStop();
    }

}
