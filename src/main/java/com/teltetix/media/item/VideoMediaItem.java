/*
 * Video entry that keeps its raw constructor or parcel values in public fields and copies them
 * into MediaItem's private fields through populateFields. Both constructors end by calling
 * populateFields, so the base-class getters match the raw fields after creation. The parcel
 * constructor reads strings in the same order writeToParcel writes them: src, page, title, index,
 * thumbnail, sid, source type.
 */
package com.teltetix.media.item;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoMediaItem extends MediaItem {
    /**
     * createFromParcel delegates to the parcel constructor, and newArray returns a typed
     * VideoMediaItem array.
     */
    public static final Parcelable.Creator<VideoMediaItem> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return (Object)createItem(in);
        }

        @Override
        public Object[] newArray(int size) {
            return (Object[]) createArray(size);
        }

        public VideoMediaItem createItem(Parcel in) {
            return new VideoMediaItem(in);
        }

        public VideoMediaItem[] createArray(int size) {
            return new VideoMediaItem[size];
        }
    };
    public String title2;
    public String src2;
    public String index2;
    public String thumbnail2;
    public String sid2;
    public String page;
    public String sourceType;

    public VideoMediaItem(String src, String page, String title, String index, String thumbnail, String sid, String sourceType) {
        this.src2 = src;
        this.page = page;
        this.title2 = title;
        this.index2 = index;
        this.thumbnail2 = thumbnail;
        this.sid2 = sid;
        this.sourceType = sourceType;
        // Runs after every raw field is assigned, so the copied values are the final ones.
        populateFields();
    }

    protected VideoMediaItem(Parcel in) {
        this.src2 = in.readString();
        this.page = in.readString();
        this.title2 = in.readString();
        this.index2 = in.readString();
        this.thumbnail2 = in.readString();
        this.sid2 = in.readString();
        // This read order must stay in step with writeToParcel, or every field after a mismatch
        // gets the wrong value.
        this.sourceType = in.readString();
        populateFields();
    }

    /**
     * Copies index, title, src and thumbnail into the base class; sid2, page and sourceType stay
     * only in this class.
     */
    private void populateFields() {
        this.setIndex(this.index2);

        //  Keep the default title when none is given
        if (this.title2 != null) {
            this.setTitle(this.title2);
        }
        // A null src2 or index2 passes straight through, replacing the base-class default.
        this.setSrc(this.src2);
        this.setThumbnail(this.thumbnail2);
    }

    public String getPage() {
        return this.page;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or the field count requires the same change in the parcel
        // constructor.
        dest.writeString(this.src2);
        dest.writeString(this.page);
        dest.writeString(this.title2);
        dest.writeString(this.index2);
        dest.writeString(this.thumbnail2);
        dest.writeString(this.sid2);
        dest.writeString(this.sourceType);
    }

    @Override
    public String getSourceType() {
        // Overrides the empty default in MediaItem with the stored value, which may be null.
        return this.sourceType;
    }
}
