/*
 * Wraps an Android MediaCodec H.264 encoder that turns raw YUV 4:2:0 frames or bitmaps into
 * encoded bytes. startEncoder must run before any encode call, since it creates, configures and
 * starts the codec and sizes inputFrame. Each encode call queues one frame, then drains every
 * ready output buffer. The first one, if it begins with a start code, is saved as spsPps and sent
 * to the data listener, and later buffers go to the buffer callback and are returned together.
 * release stops the codec and drops both listeners.
 */
package app.video.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import app.codec.ColorFormat;

import com.teltetix.ezdisplay.utils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Encoder {
    private static final String TAG = "a";

    private  int width, frameRate;
    /**
     * Timeout in microseconds for each dequeueOutputBuffer call: 10000 is 10 ms, so draining stops
     * once no output appears within that time.
     */
    private int timeoutUs = 10000;
    /**
     * Frames queued so far; it drives computeTimestamp and is not reset by startEncoder, so
     * timestamps keep rising across calls.
     */
    private long frameCount = 0;

    //H264 info
    private byte[] spsPps = null;


    private EncodedBufferCallback outputListener;
    private EncodedDataListener configListener;
    private MediaCodec codec;

    private FileOutputStream fileStream;
    private int colorFormat;

    /**
     * Frame handed to the codec; startEncoder allocates width*height*3/2 bytes, but encodeFrame
     * swaps in the caller's array, which encodeBitmap then writes into.
     */
    private byte[] inputFrame = null;
    private int height;

    public interface  EncodedDataListener{
         void onEncodedData(byte[] configData);
    }

    public  interface EncodedBufferCallback {
        void onEncodedBuffer(byte[] b, int offset, int length, MediaCodec.BufferInfo bufferInfo);
    }

    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

    /**
     * Fills inputFrame from the bitmap in the codec's layout: planar or semi-planar YUV 4:2:0,
     * while flexible or any other format leaves inputFrame unchanged. The bitmap is recycled here,
     * so callers must not use it afterwards.
     */
    private synchronized void convertBitmapToYuv(Bitmap image) {
        long timestamp = System.currentTimeMillis();

        YuvUtils.allocateMemo( image.getWidth() * image.getHeight() * 3 / 2, image.getWidth() * image.getHeight() * 4, image.getWidth() * image.getHeight() * 3 / 2);
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                YuvUtils.rgbToYuvBylibyuv(image, inputFrame);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                YuvUtils.rgbToNV12Bylibyuv(image, inputFrame);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
            default:
        }
        image.recycle();
        YuvUtils.releaseMemo();
        timestamp = System.currentTimeMillis() - timestamp;
        Log.d(TAG, "bitmap to yuv420 time = " + timestamp);
    }

    private void closeFileStream(){
        if(fileStream != null){
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileStream = null;
        }
    }


    /**
     * Presentation time in microseconds, e.g. frame 30 at 30 fps gives 132 + 30*1000000/30 =
     * 1,000,132. fps must be nonzero or the division throws.
     */
    private long computeTimestamp(long frameIndex, int fps) {
        return 132 + frameIndex * 1000000 / fps;
    }

    //extract the encoder supported in the platform.
    public static MediaCodecInfo findEncoder(String mimeType) {
        // Scans codecs in MediaCodecList order and returns the first encoder with a type equal to
        // mimeType ignoring case, or null when none matches.
        int mNumCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < mNumCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }


    /**
     * Clears both listeners first so no callback fires afterwards; stop and release failures,
     * including a codec never created, are printed and swallowed.
     */
    public void release() {
        outputListener = null;
        configListener = null;
        try {
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Length of the current input frame: width*height*3/2 after startEncoder, or the length of the
     * last array passed to encodeFrame.
     */
    public int getFrameSize()
    {
        return inputFrame.length;
    }

    public boolean start( int width, int height, int fps, int outputBitRate)
    {
        return startEncoder( width, height, fps,  outputBitRate, 0);
    }

    /**
     * Returns false if no video/avc encoder can be created or no supported color format is
     * reported; otherwise it configures and starts the codec and returns true.
     */
    public boolean startEncoder( int width, int height, int fps, int outputBitRate, int hwencControl) {

        try {
            codec = MediaCodec.createEncoderByType("video/avc");
        } catch ( IOException e) {
            return false;
        }

        // get color format
        if (ColorFormat.getSupportedFormat() == 0)
            return false;

        colorFormat = ColorFormat.getSupportedFormat();
        this.width = width;
        this.height = height;
        this.frameRate = fps;
        // A 4:2:0 frame is a full luma plane plus two quarter-size chroma planes: 1280x720 needs
        // 921,600 + 460,800 = 1,382,400 bytes.
        inputFrame = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, outputBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // The interval is in seconds, so a keyframe is requested about once a second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        codec.start();

        closeFileStream();

        return true;
    }

    /**
     * Encodes one raw frame already in the codec's color layout and returns the bytes drained in
     * this call, which may be empty while the codec fills its pipeline, or null when the first
     * output has no start code.
     */
    public byte[] encodeFrame(byte[] input)
    {
        inputFrame = input;
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // A -1 timeout blocks until an input buffer is free, so this call can wait on the
            // codec indefinitely.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                long ptsUsec = computeTimestamp(frameCount, frameRate);
                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                buffer.clear();
                buffer.put(inputFrame, 0, inputFrame.length);
                codec.queueInputBuffer(inputBufferIndex, 0, inputFrame.length, ptsUsec, 0);
                frameCount++;
            }
            //output
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Drain loop: each ready buffer is copied out and released, and any negative index,
            // such as a timeout, ends it.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            while( outputBufferIndex >= 0)
            {
                ByteBuffer buffer = outputBuffers[outputBufferIndex];
                byte[] pps = new byte[bufferInfo.size];
                buffer.get(pps);

                // check configuration data
                if( spsPps == null )
                {
                    ByteBuffer bb = ByteBuffer.wrap(pps);
                    // Reads the first four bytes as a big-endian int; 1 means they are 00 00 00
                    // 01, an Annex B start code, so the buffer is kept as the stream config.
                    int nf = bb.getInt();
                    if( nf == 1 )
                    {
                        //nal data
                        Log.d(TAG, " get sps pps");

                        spsPps = new byte[bufferInfo.size];
                        System.arraycopy(pps, 0, spsPps, 0, bufferInfo.size);
                        if( configListener != null )
                        {
                            configListener.onEncodedData(spsPps);
                        }
                    } else {
                        return null;
                    }
                }
                else
                {
                    Log.d(TAG, "receive frames");
                    outputBuffer.write(pps);

                    if( spsPps != null && outputListener != null )
                    {
                        //output nal
                        outputListener.onEncodedBuffer(pps,0,bufferInfo.size, bufferInfo);
                    }
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);

                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
            byte[] buf = outputBuffer.toByteArray();
            // Byte 4, right after the start code, is the NAL header; 0x65 & 0x1F = 5 marks an IDR
            // keyframe, so the saved config is put in front to let a decoder start from this
            // output.
            if( buf.length > 5 && buf[4] == 0x65 )
            {
                outputBuffer.reset();
                outputBuffer.write(spsPps);
                outputBuffer.write(buf);
            }


        }catch (Throwable t) {
            // Any failure is printed, and whatever was collected before it is still returned.
            t.printStackTrace();
        }

        byte[] returnedData = outputBuffer.toByteArray();
        outputBuffer.reset();
        return returnedData;
    }

    /**
     * Same steps as encodeFrame, but first converts the bitmap into inputFrame, recycling the
     * bitmap.
     */
    public byte[] encodeBitmap(Bitmap inputImage)
    {
        Log.d(TAG, "offerImageEncoder bitmap");

        convertBitmapToYuv(inputImage);

        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                long ptsUsec = computeTimestamp(frameCount, frameRate);
                ByteBuffer buffer = inputBuffers[inputBufferIndex];
                buffer.clear();
                buffer.put(inputFrame, 0, inputFrame.length);
                codec.queueInputBuffer(inputBufferIndex, 0, inputFrame.length, ptsUsec, 0);
                frameCount++;
            }
            //output
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            while( outputBufferIndex >= 0)
            {
                ByteBuffer buffer = outputBuffers[outputBufferIndex];
                byte[] pps = new byte[bufferInfo.size];
                buffer.get(pps);

                // check configuration data
                if( spsPps == null )
                {
                    ByteBuffer bb = ByteBuffer.wrap(pps);
                    int nf = bb.getInt();
                    if( nf == 1 )
                    {
                        //nal data
                        Log.d(TAG, " get sps pps");

                        spsPps = new byte[bufferInfo.size];
                        System.arraycopy(pps, 0, spsPps, 0, bufferInfo.size);
                        if( configListener != null )
                        {
                            configListener.onEncodedData(spsPps);
                        }
                    } else {
                        return null;
                    }
                }
                else
                {
                    Log.d(TAG, "receive frame");
                    outputBuffer.write(pps);

                    if( spsPps != null && outputListener != null )
                    {
                        //output nal
                        outputListener.onEncodedBuffer(pps,0,bufferInfo.size, bufferInfo);
                    }
                }

                codec.releaseOutputBuffer(outputBufferIndex, false);

                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
            byte[] buf = outputBuffer.toByteArray();
            if( buf.length > 5 && buf[4] == 0x65 )
            {
                outputBuffer.reset();
                outputBuffer.write(spsPps);
                outputBuffer.write(buf);
            }


        }catch (Throwable t) {
            t.printStackTrace();
        }

        byte[] returnedData = outputBuffer.toByteArray();
        outputBuffer.reset();
        return returnedData;
    }

    public void setEncodedBufferCallback(EncodedBufferCallback callback)
    {
        outputListener = callback;
    }

    /**
     * Config is captured and delivered only once, so set this listener before the first encode
     * call.
     */
    public void setEncodedDataListener( EncodedDataListener callback )
    {
        configListener = callback;
    }

}
