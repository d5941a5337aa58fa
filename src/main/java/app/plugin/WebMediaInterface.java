/*
 * A single boolean query on whether server URL info is added.
 */
package app.plugin;

public interface WebMediaInterface {
    boolean addServerUrlInfo();
}
