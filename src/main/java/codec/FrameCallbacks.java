/*
 * Holds the two audio callback interfaces; the class has no instances.
 */
package codec;

import java.nio.ByteBuffer;

/**
 * What a screen encoder tells of the sound that goes with the screen.
 */
public final class FrameCallbacks {
    private FrameCallbacks() {
    }

    /**
     * One encoded (AAC) sound frame.
     */
    public interface FrameListener {
        void onAudioFrame(ByteBuffer aacBuffer, int size);
    }

    /**
     * Whether the sound now comes from the microphone.
     */
    public interface ConfigCallback {
        void onMicStateChanged(boolean micOn);
    }
}
