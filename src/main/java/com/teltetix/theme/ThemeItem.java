/*
 * An immutable theme entry of three resource ids that can travel as a Parcel. writeToParcel writes
 * the title, background and image ids in that order, and the creator reads them back in the same
 * order into the constructor, so the two must change together. getId returns the title's id, so
 * two items with the same title share an id.
 */
package com.teltetix.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the app's themes: its title, its background picture (0 for none) and the small picture
 * that the theme list shows. The title's resource id is the theme's id. The theme list hands the
 * chosen one on in a bundle.
 */
public class ThemeItem implements Parcelable {
    public static final Parcelable.Creator<ThemeItem> CREATOR = new Parcelable.Creator<ThemeItem>() {
        @Override
        public ThemeItem createFromParcel(Parcel in) {
            return new ThemeItem(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ThemeItem[] newArray(int size) {
            return new ThemeItem[size];
        }
    };
    private final int titleResId;
    private final int backgroundResId;
    private final int imageResId;

    public ThemeItem(int titleResId, int backgroundResId, int imageResId) {
        this.titleResId = titleResId;
        this.backgroundResId = backgroundResId;
        this.imageResId = imageResId;
    }

    public int getId() {
        return titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getImageResId() {
        return imageResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleResId);
        dest.writeInt(backgroundResId);
        dest.writeInt(imageResId);
    }
}
