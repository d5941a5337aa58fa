/*
 * Forwards encoded audio to the projector session held by the base class. Both methods do nothing
 * while no session is connected, so audio sent before connect() or after disconnect() is dropped
 * without an error.
 */
package app.mitenor.api;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class AudioApiImpl extends ProjectorApi implements AudioApi {

    public AudioApiImpl(AudioApiBuilder builder) {
        super(builder);
    }

    @Override
    public void sendAACAudioEncodedData(ByteBuffer audioEncodedData, int ts) throws IOException {
        if (session != null) {
            session.sendAacAudioData(audioEncodedData, ts);
        }
    }

    @Override
    public void sendAudioEncodedData(InputStream data, int length, int timestamp) throws IOException {
        if (session != null) {
            session.sendAudioData(data, length, timestamp);
        }
    }
}
