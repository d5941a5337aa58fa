package app.mitenor.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import app.video.encoder.H264Encoder;

/**
 * Sends the whole array as one frame; offset, length and bufferInfo are not used, so data must
 * already hold just the frame.
 */
class H264EncodeCallback implements H264Encoder.EncodedBufferCallback {
    final CaptureCallback callback;
    final Bitmap bitmap;
    H264EncodeCallback(CaptureCallback callback, Bitmap bitmap){
        this.callback = callback;
        this.bitmap = bitmap;
    }
    @Override
    public void onEncodedBuffer(byte[] data, int offset, int length, MediaCodec.BufferInfo bufferInfo) {
        callback.session.sendCapture(data, this.bitmap.getWidth(), this.bitmap.getHeight());
    }
}
