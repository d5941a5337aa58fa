package testing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone, which Robolectric answers with silence at once: a 440 Hz tone of 16-bit
 * samples at 44.1 kHz, given as fast as it is spoken.
 */
public final class Microphone {
    private static final int RATE = 44100;
    private static long sample;

    private Microphone() {
    }

    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return readInDirectBuffer(ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes), sizeInBytes, isBlocking);
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int samples = sizeInBytes / 2;
                try {
                    Thread.sleep(samples * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < samples; i++, sample++) {
                    out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / RATE)));
                }
                return samples * 2;
            }
        });
    }
}
