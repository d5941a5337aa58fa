/*
 * Describes one device found by Falcon and answers each feature question by looking for an exact
 * token in the announced capability list. The constructor hands that list to FalconDeviceInfo,
 * turning a missing list into an empty string. The class also makes this family's audio,
 * authorization, display and media player APIs. It is Parcelable, and its equality rests on the
 * underlying projector info alone.
 */
package com.teltetix.androidkit.mitenor.imp.ezdisplay;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.FalconDeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.falcon.Falcon;

import java.util.Arrays;
import java.util.Locale;

import app.mitenor.MiteNorMediaPlayerApi;
import app.mitenor.api.AudioApiImpl;
import app.mitenor.api.AuthorizationApiImpl;
import app.mitenor.api.DisplayApiImpl;

/**
 * A device of the app's own family (Pigeon), found by Falcon. What it supports comes from the
 * "capability" parameter that it announces, a comma-separated list of h264, img2h264, remote,
 * split, http, avsplit, ad and aaceld; the media types it plays from "exts", where announced.
 */
public class PigeonDeviceInfo extends FalconDeviceInfo {
    public PigeonDeviceInfo(Falcon.ProjectorInfo projectorInfo) {
        super(projectorInfo, projectorInfo.getParameter("capability") == null ? "" : projectorInfo.getParameter("capability"));
    }

    protected PigeonDeviceInfo(Parcel in) {
        super(in);
    }

    @Override
    public String getVendor() {
        // The vendor is whatever the device announced under "vendor".
        return projectorInfo.getParameter("vendor");
    }

    private boolean has(String feature) {
        // The list is lowercased and split on commas with any spaces around them, and a feature
        // must match a whole item. "H264, Remote" gives ["h264", "remote"], so has("h264") is true
        // while has("img2h264") is false. An empty list matches nothing.
        return Arrays.asList(getCapability().toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains(feature);
    }

    @Override
    public boolean supportImageToH264() {
        return has("img2h264");
    }

    @Override
    public boolean supportsRemoteControl() {
        return has("remote");
    }

    @Override
    public boolean supportH264Streaming() {
        return has("h264");
    }

    @Override
    public boolean supportMediaFileExtension(String extension) {
        // A device that announces no "exts" is taken to play every type. Otherwise the extension
        // must equal one listed item, ignoring case, so "MP4" matches "mp4, mkv".
        String extensions = getParameter("exts");
        return extensions == null || Arrays.asList(extensions.toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains(extension.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean supportsSplitScreen() {
        return has("split");
    }

    @Override
    public boolean supportsHttpStreaming() {
        return has("http");
    }

    @Override
    public boolean supportAVSplit() {
        return has("avsplit");
    }

    @Override
    public boolean supportsDisplay() {
        // Display is reported as supported whatever the capability list says.
        return true;
    }

    @Override
    public boolean supportAd() {
        return has("ad");
    }

    @Override
    public boolean supportAACELD() {
        return has("aaceld");
    }

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return new AudioApiImpl(builder);
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new AuthorizationApiImpl(builder);
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new DisplayApiImpl(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new MiteNorMediaPlayerApi(builder);
    }

    @Override
    public boolean equals(Object other) {
        // Two infos are equal when their projector infos are, and hashCode uses the same value, so
        // the two agree for hash sets and maps.
        return other instanceof PigeonDeviceInfo && ((PigeonDeviceInfo) other).projectorInfo.equals(projectorInfo);
    }

    @Override
    public int hashCode() {
        return projectorInfo.hashCode();
    }

    /**
     * Android uses this creator to rebuild the object from a parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<PigeonDeviceInfo> CREATOR = new Parcelable.Creator<PigeonDeviceInfo>() {
        public PigeonDeviceInfo createFromParcel(Parcel in) {
            return new PigeonDeviceInfo(in);
        }

        public PigeonDeviceInfo[] newArray(int size) {
            return new PigeonDeviceInfo[size];
        }
    };
}
