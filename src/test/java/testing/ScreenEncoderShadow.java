/*
 * When the app asks a codec for an input surface, names that codec to ScreenProjection as the one
 * to record into and returns no surface, since frames reach it through its input buffers instead.
 */
package testing;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's codec, whose input surface (the screen that a virtual display draws into it) it
 * doesn't have: the codec that asks for one records what ScreenProjection shows it.
 */
@Implements(MediaCodec.class)
public class ScreenEncoderShadow extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        ScreenProjection.recordInto(codec);
        return null;
    }
}
