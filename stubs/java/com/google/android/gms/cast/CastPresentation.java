package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Stand-in for Google Cast's presentation, which play-services-cast would show on a Cast
 * receiver's remote display; here it is a plain Presentation on the display it is given.
 */
public class CastPresentation extends Presentation {
    public CastPresentation(Context context, Display display) {
        super(context, display);
    }
}
