/*
 * Carries one x,y point of a stroke through a Parcel, so the drawing's saved state can hold its
 * points and rebuild them.
 */
package touch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a stroke, kept in the saved state of a drawing.
 */
public class TouchPoint implements Parcelable {
    public float x;
    public float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(x);
        out.writeFloat(y);
    }

    public static final Creator<TouchPoint> CREATOR = new Creator<TouchPoint>() {
        public TouchPoint createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so x is read before y, which matches the
            // order writeToParcel wrote them; swapping either side would swap the axes.
            return new TouchPoint(in.readFloat(), in.readFloat());
        }

        public TouchPoint[] newArray(int size) {
            return new TouchPoint[size];
        }
    };
}
