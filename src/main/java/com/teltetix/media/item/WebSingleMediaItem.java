/*
 * Holds one web video's fields and carries them across a Parcel as five strings: title, src, page,
 * thumbnail and source type. The creator reads them back in exactly the order writeToParcel writes
 * them and passes them straight to the constructor.
 */
package com.teltetix.media.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video found on a web page: its title, stream, the page it came from, its picture and its
 * source type.
 */
public class WebSingleMediaItem extends MediaItem {
    public static final Parcelable.Creator<WebSingleMediaItem> CREATOR = new Parcelable.Creator<WebSingleMediaItem>() {
        @Override
        public WebSingleMediaItem createFromParcel(Parcel in) {
            // The argument order matches both the constructor's parameters and the write order
            // below, so a change on one side silently swaps fields unless the other changes with
            // it.
            return new WebSingleMediaItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public WebSingleMediaItem[] newArray(int size) {
            return new WebSingleMediaItem[size];
        }
    };
    private final String page;
    private final String sourceType;

    public WebSingleMediaItem(String title, String src, String page, String thumbnail, String sourceType) {
        // setTitle is skipped for a null title, so the inherited title stays as it was.
        if (title != null) {
            setTitle(title);
        }
        setSrc(src);
        setThumbnail(thumbnail);
        this.page = page;
        this.sourceType = sourceType;
    }

    public String getPage() {
        return page;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getSrc());
        dest.writeString(page);
        dest.writeString(getThumbnail());
        dest.writeString(sourceType);
    }
}
