/*
 * Replaces AudioRecord's native calls so that recording yields a steady tone in real time. Each
 * read sleeps for as long as the asked samples would take at 44.1 kHz. It then fills them with the
 * next stretch of a sine wave. A static counter carries the wave's phase from read to read and
 * from record to record.
 */
package testing;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's microphone, in place of Robolectric's, which answers with silence at once and gives
 * a smallest buffer that doesn't hold whole stereo frames: a 440 Hz tone of 16-bit samples at
 * 44.1 kHz, given as fast as it is spoken, and a smallest buffer of 20 ms of whole frames.
 */
@Implements(AudioRecord.class)
public class Microphone {
    private static final int RATE = 44100;
    /**
     * Samples written so far, by every record together.
     */
    private static long sample;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 20 ms of frames: 44100 / 50 = 882 frames, times 2 channels and 2 bytes, gives 3528 bytes
        // for 16-bit stereo.
        return sampleRate / 50 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        return speak(ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes), sizeInBytes);
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
        return speak((ByteBuffer) buffer, sizeInBytes);
    }

    private static int speak(ByteBuffer buffer, int sizeInBytes) {
        // Every two bytes count as one sample; 3528 bytes are 1764 samples, a sleep of 1764000 /
        // 44100 = 40 ms.
        int samples = sizeInBytes / 2;
        try {
            Thread.sleep(samples * 1000L / RATE);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller and reports no bytes read.
            Thread.currentThread().interrupt();
            return 0;
        }
        // A duplicate writes into the same bytes but leaves the caller's buffer position unmoved;
        // PCM samples go in little-endian order.
        ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++, sample++) {
            // Amplitude 8000 out of 32767, about a quarter of full scale.
            out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE)));
        }
        // An odd size drops its last byte from the count.
        return samples * 2;
    }
}
