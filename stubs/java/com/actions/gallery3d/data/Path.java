package com.actions.gallery3d.data;

/**
 * Stand-in for the Gallery3D engine (not rebuilt): the name of a media set or item, such as
 * "/local/image" or "/local/image/item/42".
 */
public final class Path {
    private final String path;

    private Path(String path) {
        this.path = path;
    }

    public static Path fromString(String path) {
        // New object each call; the engine interns one per name.
        return new Path(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Path && ((Path) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
