/*
 * A single query asking whether an implementer wants caching.
 */
package app.plugin;

public interface CacheSettings {
    boolean needCache();
}
