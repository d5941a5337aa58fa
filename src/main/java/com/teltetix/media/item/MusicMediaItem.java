/*
 * A Parcelable music item. The constructor fills its own fields plus MediaItem's index, title and
 * source, and writeToParcel and CREATOR move the same eight values in the same order.
 */
package com.teltetix.media.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song or a playlist from the phone's music library: its MediaStore id, title, artist, album,
 * size, duration (-1 when unknown) and file path, which is its source.
 */
public class MusicMediaItem extends MediaItem {
    public static final Parcelable.Creator<MusicMediaItem> CREATOR = new Parcelable.Creator<MusicMediaItem>() {
        @Override
        public MusicMediaItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order: index, mediaId, title, artist, album,
            // size, duration, path. Swapping two reads of the same type would silently mix up
            // those fields.
            return new MusicMediaItem(in.readString(), in.readLong(), in.readString(), in.readString(),
                    in.readString(), in.readLong(), in.readInt(), in.readString());
        }

        @Override
        public MusicMediaItem[] newArray(int size) {
            return new MusicMediaItem[size];
        }
    };
    public final long mediaId;
    private final String artist;
    private final String album;
    private final long size;
    private final int duration;

    public MusicMediaItem(String index, long mediaId, String title, String artist, String album, long size, int duration, String path) {
        this.mediaId = mediaId;
        this.artist = artist;
        this.album = album;
        this.size = size;
        this.duration = duration;
        setIndex(index);
        // A null title leaves MediaItem's title untouched, and the parcel then carries whatever
        // getTitle returns.
        if (title != null) {
            setTitle(title);
        }
        setSrc(path);
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getIndex());
        dest.writeLong(mediaId);
        dest.writeString(getTitle());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeString(getSrc());
    }
}
