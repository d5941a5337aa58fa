/*
 * Holds the scanner's settings, resource ids for texts and images, a timeout, hint and footer
 * visibility and an OTA URL, inside a Parcelable so they can travel in the launch intent. Every
 * getter and setter reads or writes the inner parcel directly. QRScannerLauncher sends
 * getParcelable(), and QRScannerActivity wraps the received parcel with the second constructor.
 * Only the OTA URL and hint visibility have setters; other fields keep their defaults unless the
 * parcel's public fields are set.
 */
package com.teltetix.amlib.qrconnect;

import android.os.Parcel;
import android.os.Parcelable;

import app.wifi.StatusCodes;
import app.wifi.DefaultConfig;

public class QrCustomObject {
    /**
     * getParcelable returns this very instance, not a copy, so changes made through it or through
     * the setters are shared.
     */
    private CustomObjectParcelable parcelable = new CustomObjectParcelable();

    /**
     * The field initializer has already filled the parcel with defaults, and each getter reads
     * that parcel, so these assignments leave every value as it was.
     */
    public QrCustomObject() {
        this.parcelable.titleRes = getTitleRes();
        this.parcelable.successMessageRes = getSuccessMessageRes();
        this.parcelable.connectingMessageRes = getConnectingMessageRes();
        this.parcelable.buttonTextRes = getButtonTextRes();
        this.parcelable.primaryImageRes = getPrimaryImageRes();
        this.parcelable.failureLayoutRes = getFailureLayoutRes();
        this.parcelable.imageRes = getImageRes();
        this.parcelable.timeoutMillis = getTimeoutMillis();
        this.parcelable.hintVisible = isHintVisible();
        this.parcelable.otaUrl = getOtaUrl();
        this.parcelable.footerVisible = isFooterVisible();
    }

    public int getButtonTextRes() {
        return parcelable.buttonTextRes;
    }

    public int getSuccessMessageRes() {
        return parcelable.successMessageRes;
    }

    public int getTimeoutMillis() {
        return parcelable.timeoutMillis;
    }

    public int getConnectingMessageRes() {
        return parcelable.connectingMessageRes;
    }

    public CustomObjectParcelable getParcelable() {
        return parcelable;
    }

    public String getOtaUrl() {
        return parcelable.otaUrl;
    }

    public int getFailureLayoutRes() {
        return parcelable.failureLayoutRes;
    }

    public int getPrimaryImageRes() {
        return parcelable.primaryImageRes;
    }

    public int getImageRes() {
        return parcelable.imageRes;
    }

    public int getTitleRes() {
        return parcelable.titleRes;
    }

    public boolean isHintVisible() {
        return parcelable.hintVisible;
    }

    public boolean isFooterVisible() {
        return parcelable.footerVisible;
    }

    /**
     * An empty URL makes the activity skip the OTA request and connect directly; a non-empty one
     * should end in "?" or "&" because the vendor parameter is appended to it.
     */
    public void setOtaUrl(String url) {
        this.parcelable.otaUrl = url;
    }

    public void setHintVisible(boolean visible) {
        this.parcelable.hintVisible = visible;
    }

    /**
     * Wraps the given parcel without copying it; the activity uses this with the parcel taken from
     * its intent.
     */
    public QrCustomObject(CustomObjectParcelable from) {
        this.parcelable = from;
    }

    public static class CustomObjectParcelable implements Parcelable {

        /**
         * Parcelable needs this creator so getParcelableExtra can rebuild the object from a
         * Parcel.
         */
        public static final Creator<CustomObjectParcelable> CREATOR = new Creator() {
            public CustomObjectParcelable createFromParcel(Parcel parcel) {
                return new CustomObjectParcelable(parcel);
            }

            public CustomObjectParcelable[] newArray(int size) {
                return new CustomObjectParcelable[size];
            }
        };
        public int titleRes;
        public int successMessageRes;
        public int connectingMessageRes;
        public int buttonTextRes;
        public int primaryImageRes;
        public int failureLayoutRes;
        public int imageRes;
        public int timeoutMillis;
        public boolean hintVisible;
        public String otaUrl;
        public boolean footerVisible;

        /**
         * Defaults: a 15000 ms timeout, hint and footer hidden, and an empty OTA URL so no device
         * info is fetched.
         */
        public CustomObjectParcelable() {
            this.titleRes = DefaultConfig.title;
            this.successMessageRes = DefaultConfig.successMessage;
            this.connectingMessageRes = DefaultConfig.connectingMessage;
            this.buttonTextRes = DefaultConfig.buttonText;
            this.primaryImageRes = DefaultConfig.primaryImage;
            this.failureLayoutRes = StatusCodes.failure;
            this.imageRes = StatusCodes.close;
            this.timeoutMillis = 15000;
            this.hintVisible = false;
            this.otaUrl = "";
            this.footerVisible = false;
        }

        /**
         * Parcel fields are positional, so this write order must match the read order in the
         * Parcel constructor exactly; booleans go out as a byte of 1 or 0.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.titleRes);
            dest.writeInt(this.successMessageRes);
            dest.writeInt(this.connectingMessageRes);
            dest.writeInt(this.buttonTextRes);
            dest.writeInt(this.primaryImageRes);
            dest.writeInt(this.failureLayoutRes);
            dest.writeInt(this.imageRes);
            dest.writeInt(this.timeoutMillis);
            dest.writeByte((byte) (this.hintVisible ? 1 : 0));
            dest.writeString(this.otaUrl);
            dest.writeByte((byte) (this.footerVisible ? 1 : 0));
        }

        /**
         * Reads in the same order as writeToParcel; any non-zero byte counts as true.
         */
        protected CustomObjectParcelable(Parcel in) {
            this.titleRes = in.readInt();
            this.successMessageRes = in.readInt();
            this.connectingMessageRes = in.readInt();
            this.buttonTextRes = in.readInt();
            this.primaryImageRes = in.readInt();
            this.failureLayoutRes = in.readInt();
            this.imageRes = in.readInt();
            this.timeoutMillis = in.readInt();
            this.hintVisible = in.readByte() != 0;
            this.otaUrl = in.readString();
            this.footerVisible = in.readByte() != 0;
        }

        /**
         * 0 means the parcel carries no file descriptors.
         */
        public int describeContents() {
            return 0;
        }
    }
}
