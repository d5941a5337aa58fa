/*
 * Holds one frame's pixel bytes with its dimensions, a type and a rotation in degrees; the
 * two-argument constructor leaves type and rotation at zero, which is how converted frames reach
 * the encoder.
 */
package app.alladex;

import org.jcodec.common.model.Size;

public class RawFrame {
    private byte[] data;
    private Size size;
    private int type;
    private int rotation;

    public RawFrame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return this.type;
    }

    public int getRotation() {
        return this.rotation;
    }

    public Size getSize() {
        return size;
    }

    public RawFrame(byte[] data, Size size, int type, int rotation) {
        this.data = data;
        this.size = size;
        this.type = type;
        this.rotation = rotation;
    }
}
