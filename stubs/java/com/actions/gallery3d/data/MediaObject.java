package com.actions.gallery3d.data;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): anything the gallery shows, by its path.
 */
public abstract class MediaObject {
    private final Path path;

    protected MediaObject(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
