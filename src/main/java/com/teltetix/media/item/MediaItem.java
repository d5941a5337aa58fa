/*
 * Base for parcelable media entries, holding index, title, thumbnail, sid and source as strings
 * that anyone may read but only subclasses may set. Title defaults to "No Title", src to null and
 * the rest to empty; getSourceType returns empty unless a subclass overrides it.
 */
package com.teltetix.media.item;

import android.os.Parcelable;

public abstract class MediaItem implements Parcelable {
    private String index = "";
    private String title = "No Title";
    private String thumbnail = "";
    private String sid = "";
    /**
     * Unlike the other fields, src starts null, so getSrc can return null.
     */
    private String src = null;

    protected void setIndex(String index) {
        this.index = index;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    protected void setSrc(String src) {
        this.src = src;
    }

    protected void setSid(String sid) {
        this.sid = sid;
    }

    public String getIndex() {
        return this.index;
    }
    public String getTitle() {
        return this.title;
    }
    public String getThumbnail() {
        return this.thumbnail;
    }
    public String getSrc() {
        return this.src;
    }
    public String getSid() {
        return this.sid;
    }
    public String getSourceType() { return "";}
}
