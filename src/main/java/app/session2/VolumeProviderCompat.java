/*
 * Base class for a remote volume control that keeps the control type, maximum, current volume and
 * control id. It lazily builds a platform VolumeProvider whose adjust and set requests call the
 * subclass's adjustVolume and setVolumeTo. setCurrentVolume2 stores a new level, pushes it to that
 * provider and notifies the registered listener.
 */
package app.session2;

import android.media.VolumeProvider;
import android.os.Build;

public abstract class VolumeProviderCompat {

    private final int volumeControl;
    private final int maxVolume;
    private int currentVolume;
    private final String controlId;
    private VolumeChangedListener callback;
    private VolumeProvider provider;

    public abstract static class VolumeChangedListener {
        public abstract void onVolumeChanged(VolumeProviderCompat provider);
    }

    public VolumeProviderCompat(int volumeControl, int maxVolume, int currentVolume, String controlId) {
        this.volumeControl = volumeControl;
        this.maxVolume = maxVolume;
        this.currentVolume = currentVolume;
        this.controlId = controlId;
    }

    public abstract void adjustVolume(int delta);

    /**
     * Receives the absolute target level passed to onSetVolumeTo, not an offset.
     */
    public abstract void setVolumeTo(int delta);

    public final int getCurrentVolume() {
        return currentVolume;
    }

    public final int getMaxVolume() {
        return maxVolume;
    }

    public final int getVolumeControl() {
        return volumeControl;
    }

    public void setVolumeChangedListener(VolumeChangedListener callback) {
        this.callback = callback;
    }

    /**
     * Inner class, so each instance forwards to the VolumeProviderCompat that created it.
     */
    final class RecreatedVolumeProvider extends VolumeProvider {
        public RecreatedVolumeProvider(int control, int max, int current) {
            super(control, max, current);
        }

        public RecreatedVolumeProvider(int control, int max, int current, String controlId) {
            super(control, max, current, controlId);
        }

        @Override
        public void onAdjustVolume(int direction) {
            adjustVolume(direction);
        }

        @Override
        public void onSetVolumeTo(int value) {
            setVolumeTo(value);
        }
    }


    /**
     * Built once, on the first call, from the values held at that moment. Android R (API 30) and
     * later also pass the control id. Later level changes reach the provider only through
     * setCurrentVolume2.
     */
    public Object getVolumeProvider() {
        if (this.provider == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.provider =
                        new RecreatedVolumeProvider(this.volumeControl, this.maxVolume, this.currentVolume, this.controlId);
            } else {
                this.provider =
                        new RecreatedVolumeProvider(this.volumeControl, this.maxVolume, this.currentVolume);
            }

        }
        return this.provider;
    }

    public final void setCurrentVolume2(int currentVolume) {
        // The level is stored here before the provider is fetched, so a provider first created by
        // this call already starts at the new level.
        this.currentVolume = currentVolume;
        ((VolumeProvider)getVolumeProvider()).setCurrentVolume(currentVolume);
        if (this.callback != null) {
           callback.onVolumeChanged(this);
        }
    }
}
