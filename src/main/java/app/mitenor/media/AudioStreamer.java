/*
 * Streams AAC-encoded audio chunks to the current device through one AudioApi built from the
 * shared SDK. The constructor builds and connects the API and records a start time. stop()
 * disconnects the API and drops it, and the next send rebuilds it with a fresh start time, so
 * chunk times start again from zero after each stop.
 */
package app.mitenor.media;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

import java.io.IOException;
import java.nio.ByteBuffer;

import device.DeviceManager;

public class AudioStreamer {
    private AudioApi audioApi;
    /**
     * System.nanoTime() reading taken when the API is built; sendAudioData measures each chunk's
     * time from here.
     */
    private long startTime;

    public AudioStreamer() {
        initApi();
    }

    /**
     * Builds, timestamps and connects in that order, so a rebuilt API always gets a new time
     * origin.
     */
    private void initApi(){
        AudioApiBuilder audioApiBuilder = new AudioApiBuilder(MiteNorSdk.getSharedSdk(), getCurrentDevice());
        audioApi = audioApiBuilder.build();
        startTime = System.nanoTime();
        connectApi();
    }

    private DeviceInfo getCurrentDevice(){
        return DeviceManager.getInstance().getDeviceInfo();
    }

    private void connectApi() {
        if(audioApi != null) {
            audioApi.connect();
        }
    }

    private void disconnectApi() {
        if(audioApi != null) {
            audioApi.disconnect();
            // A null API is how sendAudioData knows it must rebuild and reconnect.
            audioApi = null;
        }
    }

    public void stop() {
        disconnectApi();
    }

    /**
     * Sends one AAC-encoded chunk with its time (milliseconds since the API was built); if
     * stopped, it reconnects first. An IOException is logged and the chunk is dropped.
     */
    public void sendAudioData(ByteBuffer buffer, int length) {
        if(audioApi == null) {
            initApi();
        }
        if (audioApi != null) {
            try {
                // Dividing the nanosecond difference by 1,000,000 gives milliseconds, e.g.
                // 2,500,000,000 ns elapsed becomes 2500.
                audioApi.sendAACAudioEncodedData(buffer, (int) ((System.nanoTime() - startTime) / 1000000));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
