/*
 * Adds two ways of sending encoded sound, each with a timestamp, to the device connection.
 */
package com.teltetix.androidkit.mitenor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Sends the phone's sound to a device.
 */
public interface AudioApi extends Api {
    void sendAACAudioEncodedData(ByteBuffer audioEncodedData, int timestamp) throws IOException;

    void sendAudioEncodedData(InputStream data, int length, int timestamp) throws IOException;
}
