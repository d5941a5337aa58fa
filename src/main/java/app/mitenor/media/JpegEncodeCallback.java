package app.mitenor.media;

import android.graphics.Bitmap;

import app.video.encoder.H264Encoder;

/**
 * Sends encoded data with the dimensions of the bitmap the encoder was configured with, not the
 * latest captured frame.
 */
class JpegEncodeCallback implements H264Encoder.EncodedDataListener{
    final CaptureCallback callback;
    final Bitmap bitmap;
    JpegEncodeCallback(CaptureCallback callback, Bitmap bitmap){
        this.callback = callback;
        this.bitmap = bitmap;
    }
    @Override
    public void onEncodedData(byte[] data) {
        callback.session.sendCapture(data, bitmap.getWidth(), bitmap.getHeight());
    }

}
