/*
 * Holds two views and sets both pictures together, so the animation and the still picture always
 * change as a pair.
 */
package status;

import android.widget.ImageView;

import pl.droidsonroids.gif.GifImageView;

/**
 * The QR screen's connection state: an animation and a still picture beside it.
 */
public class ConnectStatusView {
    private final GifImageView animation;
    private final ImageView image;

    public ConnectStatusView(GifImageView animation, ImageView image) {
        this.animation = animation;
        this.image = image;
    }

    /**
     * Both ids are set as image resources, the first on the animation view and the second on the
     * still picture.
     */
    public void setStatus(int animationResId, int imageResId) {
        animation.setImageResource(animationResId);
        image.setImageResource(imageResId);
    }
}
