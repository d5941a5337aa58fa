package com.teltetix.projector;

/**
 * What the device reports of the source that it plays: asked to play it, playing (its duration
 * known), its time, a seek done, or a failure with the device's reason code.
 */
public interface MediaStreamingListener {
    void onSourceOpened(StreamingSource source);

    void onSourceReady(StreamingSource source);

    void onSourceProgress(StreamingSource source, int currentTime);

    void onSourceSeek(StreamingSource source, int currentTime);

    void onSourceFailed(StreamingSource source, int reason);
}
