package com.teltetix.projector;

import com.teltetix.iezvu.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;

import app.projector.MediaFileServer;
import filetype.FileTypes;

/**
 * A media file of the phone's, served to the device by the app's media server.
 */
public class FileStreamingSource extends StreamingSource {
    private final File file;

    public FileStreamingSource(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }

    /**
     * Whether the device plays media of this name or extension.
     */
    public static boolean isSupported(String name) {
        return FileTypes.isMediaFile(name);
    }

    /**
     * Whether only the device's server version 3.0 plays it.
     */
    public static boolean requiresVersion30(String name) {
        return FileTypes.isRestrictedFormat(name);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    String getUrl(InetAddress phone) {
        return MediaFileServer.publish(Application.getContext(), file.getPath(), phone);
    }
}
